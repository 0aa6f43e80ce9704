/*
 * Null and emptiness checks for strings and general objects. isNull trims first, so
 * whitespace-only text and a padded literal "null" both count as null; isNotNull and doNull are
 * built on it. isEmpty chooses its check from the runtime type.
 */
package com.norvevo.tools;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 字符串公共判断
 */
public class StrUtil {

	/**
	 * 判断字符串是否为空：null、空白或文字"null"
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNull(String str) {
		if (str == null)
			return true;
		str = str.trim();
		// The comparison is case-sensitive, so "NULL" or "Null" counts as non-null text.
		return str.equals("null") || str.equals("");
	}

	public static boolean isNotNull(String str) {
		return !isNull(str);
	}

	/**
	 * 为空时返回默认文字
	 * 
	 * @param str
	 * @param defaultStr
	 * @return
	 */
	public static String doNull(String str, String defaultStr) {
		return isNull(str) ? defaultStr : str;
	}

	/**
	 * 对象是否为空：null、空字符串、空集合、空Map或空数组
	 * 
	 * @param obj
	 * @return
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null)
			return true;
		if (obj instanceof CharSequence)
			return ((CharSequence) obj).length() == 0;
		if (obj instanceof Collection)
			return ((Collection<?>) obj).isEmpty();
		if (obj instanceof Map)
			return ((Map<?, ?>) obj).isEmpty();
		// Reflection measures arrays of any component type, primitive arrays included; any other
		// non-null object is treated as non-empty.
		if (obj.getClass().isArray())
			return Array.getLength(obj) == 0;
		return false;
	}
}
