/*
 * Check that rejects requests whose URI or parameters look like SQL or script injection,
 * redirecting them to the context-relative error page and returning FAILURE. checkSecurity first
 * tests the URI for two fixed paths. It then skips the parameter scan when a formToken parameter
 * equals the session's formToken. Otherwise it lowercases and partly decodes the parameter text,
 * searches it for the listed fragments, and finally tests the undecoded text for HTML tags.
 */
package com.norvevo.security.filter;

import com.norvevo.security.SecurityFilter;
import com.norvevo.tools.StrUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类名称: Sql拦截器
 */
public class SqlCookieFilter implements SecurityFilter {

	private Logger log = LoggerFactory.getLogger(SqlCookieFilter.class);

	/**
	 * Matched as plain substrings, so the spaces in the entries matter: "select " matches "select
	 * id" but not "selected".
	 */
	private String[] inj_str = new String[] { "select ", "(select", "insert ", "drop ", "union ", "delete ", "update ", "+and+", " and ",
			"+or+", " or ", "'='", "<script", "confirm(", "prompt(", "eval(", "function(", "alert(", ":alert", "ltrim(", "[window[",
			"<iframe", "<a href", "<input ", "<img", "<audio", "onerror=", "ltrim(", "{tostring:", "</script", "</style", "href=" };

	private String errorPage;

	@Override
	public int doFilterInvoke(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		boolean mark = checkSecurity(request);

		if (mark) {
			response.sendRedirect(request.getContextPath() + "/" + errorPage);
			return FAILURE;
		}

		return SUCCESS;
	}

	@Override
	public void setErrorPage(String errorPage) {
		this.errorPage = errorPage;
	}

	/**
	 * For AJAX requests, recognised by X-Requested-With being XMLHttpRequest, writes a JSON
	 * failure body and closes the writer. For all other requests it forwards to /common/error.jsp
	 * with an errors attribute. Any exception, such as one from an already committed response, is
	 * swallowed.
	 */
	protected void sendErrorPage(final HttpServletRequest request, final HttpServletResponse response) {
		final String header = request.getHeader("X-Requested-With");
		final boolean isAjax = "XMLHttpRequest".equals(header);
		try {
			if (isAjax) {
				response.setContentType("text/html;charset=utf-8");
				PrintWriter writer = response.getWriter();
				writer.write("{\"flag\":\"F\",\"msg\":\"非法请求\"}");
				writer.flush();
				writer.close();
			} else {
				request.setAttribute("errors", "非法请求");
				request.getRequestDispatcher("/common/error.jsp").forward(request, response);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * 方法描述: 检测请求参数是否被攻击
	 * 
	 * @param request
	 * @return
	 */
	protected boolean checkSecurity(HttpServletRequest request) {
		// 首先判断URL中是不是带了/owa_util.signature、/SqlNet.Trc字符，防止漏洞利用
		String uri = request.getRequestURI();
		if (uri.toLowerCase().contains("/owa_util.signature") || uri.toLowerCase().contains("/sqlnet.trc")) {
			log.warn("非法请求参数=" + uri);
			return true;
		}

		// getSession(false) avoids creating a session just for this test; a matching token skips
		// every parameter check below.
		String formToken = request.getParameter("formToken");
		HttpSession session = request.getSession(false);
		if (StrUtil.isNotNull(formToken) && null != session && formToken.equals(session.getAttribute("formToken")))
			return false;

		String query = request.getQueryString();

		// For POST, or when there is no query string, the values of every parameter are joined
		// with no separator and the names are dropped. Example: a=1&b=2 gives "12".
		if (StrUtil.isNull(query) || "POST".equalsIgnoreCase(request.getMethod())) {
			query = "";
			Enumeration<String> params = request.getParameterNames();
			while (params.hasMoreElements()) {

				String name = params.nextElement();

				String[] value = request.getParameterValues(name);
				for (int i = 0; i < value.length; i++) {
					query = query + value[i];
				}
			}
		}

		if (StrUtil.isNull(query))
			return false;

		String sql = query.toLowerCase();

		// Only these escapes are decoded, and in this order. A literal plus becomes a space before
		// %2b becomes a plus, so the "+and+" entry matches only the encoded form %2band%2b.
		sql = sql.replace("+", " ").replace("%20", " ").replace("%28", "(").replace("%2b", "+").replace("%3c", "<").replace("%27", "'").replace("%5b", "[").replace("%5d", "]").replace("%3d", "=").replace("%7c", "|").replace("%7b", "{").replace("%3a", ":").replace("%2f", "/");

		for (int i = 0; i < inj_str.length; i++) {
			if (sql.indexOf(inj_str[i]) >= 0) {
				log.warn("非法请求参数=" + sql);
				return true;
			}
		}

		// Runs on the undecoded, original-case text. It matches a < followed by a letter, or by a
		// slash and a letter, with a > somewhere after it, for example <b> or </div>.
		return isEqualString(query);

	}
	
	
	private boolean isEqualString(String query){
		String regEx_style = "(<[a-zA-Z].*?>)|(<[\\/][a-zA-Z].*?>)";
		Pattern p = Pattern.compile(regEx_style);
		Matcher m = p.matcher(query);
		return m.find();
	}

}
