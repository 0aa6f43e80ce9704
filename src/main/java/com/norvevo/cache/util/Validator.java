/*
 * Thin static wrappers that hand every string check and default lookup to StrUtil, so their
 * behaviour on null or blank input follows StrUtil.
 */
package com.norvevo.cache.util;

import com.norvevo.tools.StrUtil;

/**
 * 数据校验，规则同StrUtil
 */
public class Validator {

	public static boolean isNull(String str) {
		return StrUtil.isNull(str);
	}

	public static boolean isNotNull(String str) {
		return StrUtil.isNotNull(str);
	}

	public static String getDefaultStr(String text, String defaultStr) {
		return StrUtil.doNull(text, defaultStr);
	}

	public static boolean isEmpty(Object obj) {
		return StrUtil.isEmpty(obj);
	}
}
