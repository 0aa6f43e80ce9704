/*
 * Wraps a request so that single-value and multi-value parameter reads come back HTML-escaped,
 * while other accessors pass through unchanged.
 */
package com.norvevo.security.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 请求参数做HTML转义
 */
public class SecurityHttpServletRequest extends HttpServletRequestWrapper {

	public SecurityHttpServletRequest(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getParameter(String name) {
		return XssUtil.escapeHtml(super.getParameter(name));
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = super.getParameterValues(name);
		if (values == null)
			return null;
		// A new array is filled, so the wrapped request's own values stay unescaped.
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = XssUtil.escapeHtml(values[i]);
		}
		return result;
	}
}
