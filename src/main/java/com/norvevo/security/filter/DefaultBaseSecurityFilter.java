/*
 * Servlet filter that runs each HTTP request through a configurable chain of SecurityFilter checks
 * before passing it on. init reads the init parameters, compiles the redirect whitelist regexes
 * into the shared SecurityConstant list, and creates each named SecurityFilter by reflection.
 * doFilter then sets the request encoding, lets skip-listed paths straight through, and ends other
 * requests while the license is not effective. A request that passes every check gets its
 * JSESSIONID and apache_ cookies re-sent as HttpOnly with a one-hour expiry, and continues wrapped
 * in SecurityHttpServletRequest and SecurityHttpServletResponse.
 */
package com.norvevo.security.filter;

import com.norvevo.license.filter.AbstractFilter;
import com.norvevo.license.validator.LicenseValidate;
import com.norvevo.security.SecurityConstant;
import com.norvevo.security.SecurityFilter;
import com.norvevo.security.util.SecurityHttpServletRequest;
import com.norvevo.security.util.SecurityHttpServletResponse;
import com.norvevo.security.util.XssUtil;
import com.norvevo.tools.StrUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 类名称: 安全拦截器
 */
public class DefaultBaseSecurityFilter extends AbstractFilter {

	/**
	 * Checks in the order listed in the securityFilterList init parameter; filled once by init and
	 * then read by every request.
	 */
	private List<SecurityFilter> securityFilterList = new ArrayList<SecurityFilter>();
	private String errorPage;
	private String whitePaths;

	/**
	 * Null until init runs; init falls back to UTF-8 when the encoding parameter is empty.
	 */
	private String encoding = null;

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		// Set before any check reads a parameter, so parameter values are decoded with this
		// encoding rather than the container default.
		request.setCharacterEncoding(encoding);

		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			HttpServletResponse httpResponse = (HttpServletResponse) response;

			// The skip list is consulted before the license and security checks, so matching paths
			// bypass both.
			if (filterPath(httpRequest)) {
				filterChain.doFilter(request, response);
				return;
			}
			
			String pui = httpRequest.getRequestURI();
			// While the license is not effective the request ends here with the response left
			// untouched; only URIs containing doService.action reach the chain.
			if(!LicenseValidate.getInstance().isEffective()){
				if(pui.contains("doService.action")){
					filterChain.doFilter(request, response);
				}
				return;
			}
			
			
			// The shared errorPage is pushed into each check just before it runs, because the
			// checks are built with no-arg constructors. The first FAILURE ends the request; the
			// checks in this package forward or redirect before returning FAILURE.
			for (int i = 0; i < securityFilterList.size(); i++) {
				securityFilterList.get(i).setErrorPage(errorPage);
				int result = securityFilterList.get(i).doFilterInvoke(httpRequest, httpResponse);
				if (SecurityFilter.FAILURE == result) {
					return;
				}
			}
			
			// Added before the chain runs, because headers can only be added while the response is
			// not yet committed.
			cookieHeader(httpRequest,httpResponse);

			
			filterChain.doFilter(new SecurityHttpServletRequest(httpRequest), new SecurityHttpServletResponse(httpResponse));
		} else {
			filterChain.doFilter(request, response);
		}

	}

	/**
	 * True for requests that skip all checks: URIs ending in .css or .js, URIs containing
	 * doService.action, URIs ending in the context path (with or without a trailing slash), and
	 * any URI that occurs as a substring of the whitePaths string. For example, whitePaths
	 * "/a/login,/a/home" lets both /a/login and /a/log through.
	 */
	private boolean filterPath(HttpServletRequest httpRequest) {
		String path = StrUtil.doNull(httpRequest.getContextPath(), "/");
		String uri = httpRequest.getRequestURI();

		if (uri.endsWith(".css") || uri.endsWith(".js") || uri.contains("doService.action")) {
			return true;
		}

		// 资源拦截
		if (uri.endsWith("/")) {
			// Example: with path /app, both /app/ and /x/app/ pass here, because only the end of
			// the URI is compared.
			if (uri.endsWith(path + "/")) {
				return true;
			}
		} else {
			if (uri.endsWith(path)) {
				return true;
			}
		}

		// 路径拦截
		if (null != whitePaths && whitePaths.contains(uri))
			return true;

		return false;
	}

	/**
	 * The license is set up first, then the redirect whitelist, then the plain parameters.
	 * Reflection errors from building the check list are wrapped in ServletException, so the
	 * filter fails to start. The skip list is read from the parameter named writeStr.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.initLincense();
		initRedictWhiteList(filterConfig);

		errorPage = filterConfig.getInitParameter("errorPage");
		whitePaths = filterConfig.getInitParameter("writeStr");

		encoding = filterConfig.getInitParameter("encoding");
		if (XssUtil.isNull(encoding)) {
			encoding = "UTF-8";
		}

		try {
			initSecurityFilterList(filterConfig);
		} catch (ClassNotFoundException e) {
			throw new ServletException(e);
		} catch (InstantiationException e) {
			throw new ServletException(e);
		} catch (IllegalAccessException e) {
			throw new ServletException(e);
		}

	}

	/**
	 * Splits the comma-separated redirectWhiteList parameter into regexes and adds them to the
	 * static SecurityConstant list. An invalid regex throws PatternSyntaxException out of init; an
	 * empty parameter adds nothing.
	 */
	public void initRedictWhiteList(FilterConfig filterConfig) throws ServletException {
		String list = filterConfig.getInitParameter("redirectWhiteList");
		if (StrUtil.isNull(list))
			return;
		String[] redirectWhiteList = list.split(",");
		List<Pattern> patterns = new ArrayList<Pattern>();

		for (String regex : redirectWhiteList) {
			patterns.add(Pattern.compile(regex));
		}
		SecurityConstant.redirectLocationWhiteList.addAll(patterns);
	}

	/**
	 * Each comma-separated entry must be a fully qualified name of a class with a public no-arg
	 * constructor that implements SecurityFilter. Entries are not trimmed, so a space after a
	 * comma makes Class.forName throw ClassNotFoundException.
	 */
	@SuppressWarnings("unchecked")
	private void initSecurityFilterList(FilterConfig filterConfig) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		String securityFilterNames = filterConfig.getInitParameter("securityFilterList");
		if (StrUtil.isNull(securityFilterNames))
			return;
		String[] filterList = securityFilterNames.split(",");

		for (String filter : filterList) {
			Class securityFilter = Class.forName(filter);
			SecurityFilter securityFilterInstance = (SecurityFilter) securityFilter.newInstance();
			securityFilterList.add(securityFilterInstance);
		}
	}
	
	
	/**
	 * Re-sends the JSESSIONID and apache_ cookies, with names compared ignoring case, as raw
	 * Set-Cookie headers. Each header carries the cookie value, the request's context path,
	 * HttpOnly and an expiry one hour from now; Secure; is put in front only when the request is
	 * secure.
	 */
	private void cookieHeader(HttpServletRequest request , HttpServletResponse response){
		Cookie[] cookies = request.getCookies();
		
		if(null!=cookies){
			// One expiry is computed per call and shared by every cookie. Locale.US keeps the day
			// and month names in English, and the GMT time zone matches the literal GMT suffix in
			// the pattern.
			Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR, 1);
            Date date = cal.getTime();
            Locale locale = Locale.US;
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", locale);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			for(int i = 0 ;i<cookies.length;i++){
				Cookie cookie = cookies[i];
				if(null!=cookie){
					if("JSESSIONID".equalsIgnoreCase(cookie.getName())){
						 StringBuilder builder = new StringBuilder();
						 if(request.isSecure()){
							 builder.append("Secure;");
						 }
						 String value = cookie.getValue();
						 String path = request.getContextPath();
						 builder.append("JSESSIONID="+value+";");
						 builder.append("path="+path +";");
						 builder.append("HttpOnly;");
						 builder.append("Expires="+ sdf.format(date));
						 
						 response.addHeader("Set-Cookie",builder.toString());
					}else if("apache_".equalsIgnoreCase(cookie.getName())){
						 StringBuilder builder = new StringBuilder();
						 if(request.isSecure()){
							 builder.append("Secure;");
						 }
						 String value = cookie.getValue();
						 String path = request.getContextPath();
						 builder.append("apache_="+value+";");
						 builder.append("path="+path +";");
						 builder.append("HttpOnly;");
						 builder.append("Expires="+ sdf.format(date));
						 
						 response.addHeader("Set-Cookie",builder.toString());
					}
				}
			}
		}
	}

}
