/*
 * Wraps a response so that redirects to absolute or scheme-relative addresses go through only if
 * they fully match a pattern in the shared list; relative addresses are never checked.
 */
package com.norvevo.security.util;

import com.norvevo.security.SecurityConstant;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 跳转地址白名单：绝对地址须匹配白名单之一，白名单为空时不限制
 */
public class SecurityHttpServletResponse extends HttpServletResponseWrapper {

	public SecurityHttpServletResponse(HttpServletResponse response) {
		super(response);
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		if (isAbsolute(location) && !SecurityConstant.redirectLocationWhiteList.isEmpty()) {
			boolean allow = false;
			for (Pattern pattern : SecurityConstant.redirectLocationWhiteList) {
				allow = allow || pattern.matcher(location).matches();
			}
			if (!allow) {
				// A blocked redirect ends as a 403 error, and the early return keeps
				// super.sendRedirect from running after the error is sent.
				sendError(SC_FORBIDDEN);
				return;
			}
		}
		super.sendRedirect(location);
	}

	private boolean isAbsolute(String location) {
		return location != null && (location.contains("://") || location.startsWith("//"));
	}
}
