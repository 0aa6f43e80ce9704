/*
 * Runs the security filters and wrappers against Spring's mock servlet objects, all under the
 * context path /app. The SQL filter answers FAILURE and redirects for suspect URIs, queries,
 * parameters and tags. The referer filter forwards foreign hosts. The base filter reaches the
 * chain only for free paths. The request wrapper HTML-escapes parameters, and the response wrapper
 * refuses redirects off the white list. Config and the white list are static and shared, so each
 * test that changes them restores them in finally.
 */
package com.norvevo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.norvevo.security.filter.DefaultBaseSecurityFilter;
import com.norvevo.security.filter.HttpRefererFilter;
import com.norvevo.security.filter.SqlCookieFilter;
import com.norvevo.security.util.SecurityHttpServletRequest;
import com.norvevo.security.util.SecurityHttpServletResponse;
import com.norvevo.tools.ConfigUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SecurityFiltersTest {

	/**
	 * Every request carries the /app context path, which is why the SQL filter's redirect target
	 * begins with /app.
	 */
	private static MockHttpServletRequest request(String uri) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.setContextPath("/app");
		return request;
	}

	private static int sql(MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
		SqlCookieFilter filter = new SqlCookieFilter();
		filter.setErrorPage("error.jsp");
		return filter.doFilterInvoke(request, response);
	}

	@Test
	public void sqlFilterRedirectsInjectionsAndPassesCleanRequests() throws Exception {
		MockHttpServletRequest query = request("/app/list");
		// %2b is an encoded +, so once decoded the query reads id=1+or+1=1.
		query.setQueryString("id=1%2bor%2b1=1");
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertEquals(SecurityFilter.FAILURE, sql(query, response));
		assertEquals("/app/error.jsp", response.getRedirectedUrl());

		MockHttpServletRequest param = request("/app/list");
		param.setParameter("name", "<script>alert(1)</script>");
		assertEquals(SecurityFilter.FAILURE, sql(param, new MockHttpServletResponse()));
		// A formToken parameter alone still fails. The request only passes once the session holds
		// the same formToken value.
		param.setParameter("formToken", "t1");
		assertEquals(SecurityFilter.FAILURE, sql(param, new MockHttpServletResponse()));
		param.getSession().setAttribute("formToken", "t1");
		assertEquals(SecurityFilter.SUCCESS, sql(param, new MockHttpServletResponse()));

		// The URI alone triggers failure here, with no query or parameters.
		assertEquals(SecurityFilter.FAILURE, sql(request("/app/owa_util.signature"), new MockHttpServletResponse()));
		MockHttpServletRequest clean = request("/app/list");
		clean.setQueryString("id=1&name=ann");
		assertEquals(SecurityFilter.SUCCESS, sql(clean, new MockHttpServletResponse()));
	}

	@Test
	public void sqlFilterChecksBodiesEncodedSpacesAndEmbeddedTags() throws Exception {
		MockHttpServletRequest post = request("/app/save");
		post.setMethod("POST");
		// The injection sits only in a body parameter, not in the query string, so the filter has
		// to read parameters as well.
		post.setQueryString("id=1");
		post.setParameter("id", "1");
		post.setParameter("name", "x' or '1'='1");
		assertEquals(SecurityFilter.FAILURE, sql(post, new MockHttpServletResponse()));
		// The same statement words are caught whether spaces come as + or as %20.
		for (String query : new String[] { "q=drop+table+t", "q=select%20*%20from%20t" }) {
			MockHttpServletRequest get = request("/app/list");
			get.setQueryString(query);
			assertEquals(query, SecurityFilter.FAILURE, sql(get, new MockHttpServletResponse()));
		}
		MockHttpServletRequest tag = request("/app/list");
		tag.setParameter("note", "hello <b>world</b>");
		// Even a plain formatting tag inside text fails.
		assertEquals(SecurityFilter.FAILURE, sql(tag, new MockHttpServletResponse()));
	}

	@Test
	public void refererFilterPassesOwnAndConfiguredHostsAndForwardsOthersToTheErrorPage() throws Exception {
		// refererUrl adds a host that is allowed besides the request's own.
		ConfigUtil.getInstance().setLocalConfig("config.properties", Collections.singletonMap("refererUrl", "http://partner.example"));
		try {
			HttpRefererFilter filter = new HttpRefererFilter();
			filter.setErrorPage("error.jsp");
			// A request with no Referer header passes.
			assertEquals(SecurityFilter.SUCCESS, filter.doFilterInvoke(request("/app/a"), new MockHttpServletResponse()));
			for (String referer : new String[] { "http://localhost/app/x", "http://partner.example/y" }) {
				MockHttpServletRequest request = request("/app/a");
				request.addHeader("Referer", referer);
				assertEquals(SecurityFilter.SUCCESS, filter.doFilterInvoke(request, new MockHttpServletResponse()));
			}
			// The second referer begins with localhost but names another host, so a host that
			// merely starts the same way is not accepted.
			for (String referer : new String[] { "http://crawler.example/z", "http://localhost.crawler.example/z" }) {
				MockHttpServletRequest other = request("/app/a");
				other.addHeader("Referer", referer);
				MockHttpServletResponse response = new MockHttpServletResponse();
				assertEquals(referer, SecurityFilter.FAILURE, filter.doFilterInvoke(other, response));
				// The referer filter forwards to the bare page without the context path, unlike
				// the SQL filter, which redirects under /app.
				assertEquals("/error.jsp", response.getForwardedUrl());
			}
		} finally {
			ConfigUtil.getInstance().setLocalConfig("config.properties", new HashMap<String, String>());
		}
	}

	/**
	 * Gives the request the chain received, or null when the filter stopped without calling the
	 * chain.
	 */
	private static Object passed(String uri) throws Exception {
		MockFilterChain chain = new MockFilterChain();
		new DefaultBaseSecurityFilter().doFilter(request(uri), new MockHttpServletResponse(), chain);
		return chain.getRequest();
	}

	@Test
	public void securityFilterStopsEverythingButFreePathsWithoutLicence() throws Exception {
		assertNotNull(passed("/app/css/site.css"));
		assertNotNull(passed("/app/js/site.js"));
		// Within these cases a .jsp page is stopped, while css, js, doService.action and the
		// context root with or without a slash pass.
		assertNull(passed("/app/index.jsp"));
		assertNotNull(passed("/app/doService.action"));
		assertNotNull(passed("/app/"));
		assertNotNull(passed("/app"));
		assertNull(passed("/app/user/list.action"));
	}

	@Test
	public void wrappersEscapeParametersAndKeepRedirectsOnTheWhiteList() throws Exception {
		MockHttpServletRequest raw = request("/app/a");
		raw.setParameter("q", "<b a=\"1\">'&'</b>");
		SecurityHttpServletRequest request = new SecurityHttpServletRequest(raw);
		// Each of < > " ' & becomes its entity, and & is escaped only once. For example, '&' turns
		// into &#39;&amp;&#39; and not &amp;#39;.
		assertEquals("&lt;b a=&quot;1&quot;&gt;&#39;&amp;&#39;&lt;/b&gt;", request.getParameter("q"));
		assertEquals(request.getParameter("q"), request.getParameterValues("q")[0]);

		// The white list is a static list, so it is cleared in finally.
		SecurityConstant.redirectLocationWhiteList.add(Pattern.compile("https://good\\.example/.*"));
		try {
			MockHttpServletResponse refused = new MockHttpServletResponse();
			new SecurityHttpServletResponse(refused).sendRedirect("https://evil.example/x");
			// A redirect off the list sets status 403 and no Location.
			assertEquals(403, refused.getStatus());
			assertNull(refused.getRedirectedUrl());
			// A relative path passes even though only the good.example pattern is listed.
			for (String location : new String[] { "https://good.example/x", "/app/home" }) {
				MockHttpServletResponse allowed = new MockHttpServletResponse();
				new SecurityHttpServletResponse(allowed).sendRedirect(location);
				assertEquals(location, allowed.getRedirectedUrl());
			}
		} finally {
			SecurityConstant.redirectLocationWhiteList.clear();
		}
	}
}
