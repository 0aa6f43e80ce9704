/*
 * Escapes the five HTML-special characters in text so it can be written into markup; null passes
 * through as null.
 */
package com.norvevo.security.util;

import com.norvevo.tools.StrUtil;

/**
 * XSS 过滤工具
 */
public class XssUtil {

	public static boolean isNull(String str) {
		return StrUtil.isNull(str);
	}

	/**
	 * HTML 转义：&amp; &lt; &gt; &quot; &#39;
	 * 
	 * @param value
	 * @return
	 */
	public static String escapeHtml(String value) {
		if (value == null)
			return null;
		// Capacity starts at the input length and grows only when a character is escaped, so "a<b"
		// becomes "a&lt;b".
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
