/*
 * Checks that ResultFullServletSupper dispatches on the HTTP method and the PathAttr0 request
 * attribute. A GET to "info" reaches the method mapped to it. Any POST reaches the mapping that
 * has no value.
 */
package com.norvevo.servlet;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ResultFullServletTest {

	public static class UserServlet extends ResultFullServletSupper {
		@RequestMapping(value = "info", method = "get")
		public void info(HttpServletRequest request, HttpServletResponse response) throws Exception {
			Map<String, String> params = getParameterMap(request);
			params.put("by", "info");
			outputJson(JSONObject.fromObject(params).toString(), response);
		}

		@RequestMapping(method = "post")
		public void save(HttpServletRequest request, HttpServletResponse response) throws Exception {
			outputJson("{\"by\":\"save\"}", response);
		}
	}

	private static JSONObject call(String method, String path) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/user/" + path);
		// The servlet takes the path segment from this attribute, so it is set by hand instead of
		// through a servlet mapping.
		request.setAttribute("PathAttr0", path);
		request.setParameter("name", "ann");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new UserServlet().service(request, response);
		return JSONObject.fromObject(response.getContentAsString());
	}

	@Test
	public void requestsReachTheMappedMethodOrTheDefaultOne() throws Exception {
		JSONObject info = call("GET", "info");
		assertEquals("info", info.getString("by"));
		assertEquals("ann", info.getString("name"));
		// This passes whether sysPass is absent or a JSON null, so it only checks that no real
		// value comes through.
		assertEquals("null", String.valueOf(info.get("sysPass")));
		// "info" is mapped to GET only, so a POST there falls to save, just as a POST to the
		// unmapped "other" does.
		assertEquals("save", call("POST", "info").getString("by"));
		assertEquals("save", call("POST", "other").getString("by"));
	}
}
