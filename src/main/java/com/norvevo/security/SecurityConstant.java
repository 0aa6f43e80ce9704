package com.norvevo.security;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * 安全拦截公共配置
 */
public class SecurityConstant {

	/** 允许跳转的绝对地址，为空时不限制 */
	public static final List<Pattern> redirectLocationWhiteList = new CopyOnWriteArrayList<Pattern>();
}
