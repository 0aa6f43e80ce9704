/*
 * Check that accepts requests with no Referer header. Otherwise it requires the Referer to start
 * with the server's own scheme and host, or with one of the comma-separated refererUrl config
 * entries. Any other request is forwarded to the error page and gets FAILURE.
 */
package com.norvevo.security.filter;

import com.norvevo.security.SecurityFilter;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.StrUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 类名称: 爬虫拦截器
 */
public class HttpRefererFilter implements SecurityFilter {

	private String errorPage;

	@Override
	public int doFilterInvoke(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String referer = request.getHeader("Referer");
		if (StrUtil.isNotNull(referer)) {
			String basePath = request.getScheme() + "://" + request.getServerName();
			String refererUrl = ConfigUtil.getInstance().findValueByKey("refererUrl");
			String allowed = basePath;
			if (StrUtil.isNotNull(refererUrl)) {
				allowed = refererUrl + "," + basePath;
			}
			String[] allowedUrls = allowed.split(",");
			for (int i = 0; i < allowedUrls.length; i++) {
				if (referer.startsWith(allowedUrls[i])
						&& (allowedUrls[i].endsWith("/") || (referer + "/").substring(allowedUrls[i].length()).matches("[/:?#].*"))) {
					return SUCCESS;
				}
			}
			request.getRequestDispatcher("/" + errorPage).forward(request, response);
			return FAILURE;
		}
		return SUCCESS;
	}

	@Override
	public void setErrorPage(String errorPage) {
		this.errorPage = errorPage;
	}

}
