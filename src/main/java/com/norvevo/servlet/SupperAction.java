/*
 * Abstract HttpServlet base that sends GET and POST requests to the subclass's doInvoke, passing
 * "get" or "post" as the method type. Any exception is logged and answered with status 500.
 * Subclasses use getParameterMap to flatten the request parameters and outputJson to write a
 * reply. The reflective doInvoke overload picks the handler method of a class from the PathAttr0
 * request attribute and the methods' RequestMapping annotations.
 */
package com.norvevo.servlet;

import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.StrUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SupperAction extends HttpServlet {

	protected Logger log = LoggerFactory.getLogger(getClass());

	abstract protected void doInvoke(HttpServletRequest request, HttpServletResponse response, String methodType) throws Exception;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			doInvoke(request, response, "get");
		} catch (Exception e) {
			log.error("执行请求出错：", e);
			// The exception is not rethrown, so the container sees a normal return with status
			// 500.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			doInvoke(request, response, "post");
		} catch (Exception e) {
			log.error("执行请求出错：", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Keeps only the first value of each parameter and drops those that StrUtil.isNotNull rejects.
	 * It then always adds sysPass from the config, replacing any request parameter with that name.
	 */
	protected Map<String, String> getParameterMap(HttpServletRequest request) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();

		Set entrySet = request.getParameterMap().entrySet();
		Iterator iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = String.valueOf(entry.getKey());
			Object rawValue = entry.getValue();
			String value = "";
			if (rawValue instanceof String[]) {
				String[] values = (String[]) rawValue;
				value = values[0];
			} else {
				value = String.valueOf(rawValue);
			}
			if (StrUtil.isNotNull(value)) {
				// The round trip is lossless only when every character is below U+0100, as when
				// UTF-8 bytes were decoded as ISO-8859-1; those bytes are then decoded again as
				// UTF-8. Example: "Ã©" (bytes C3 A9) becomes "é", ASCII text stays the same, and a
				// value that already holds Chinese characters fails the test and is kept as it is.
				if (value.equals(new String(value.getBytes("iso8859-1"), "iso8859-1"))) {
					value = new String(value.getBytes("iso8859-1"), "utf-8");
				}
				map.put(key, value);
			}
		}
		map.put("sysPass", ConfigUtil.getInstance().interfacePass());
		return map;
	}

	/**
	 * For null or empty json nothing is written. Otherwise the writer is closed, so nothing more
	 * can be written to the response afterwards.
	 */
	protected void outputJson(String json, HttpServletResponse response) throws IOException {
		if (StrUtil.isNotNull(json)) {
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.print(json);
			out.flush();
			out.close();
		}
	}

	/**
	 * Looks only at the methods declared on queryclass itself, not inherited ones. When PathAttr0
	 * is absent, methodName is the string "null". Returns null when neither an exact nor a
	 * fallback mapping is found.
	 */
	protected Method doInvoke(Class queryclass, HttpServletRequest request,
			HttpServletResponse response, String methodType) throws Exception {
		Method[] methods = queryclass.getDeclaredMethods();
		Method method = null;
		String methodName = String.valueOf(request.getAttribute("PathAttr0"));
		if (methods != null) {
			Method defMethod = null;
			for (int i = 0, count = methods.length; i < count; i++) {

				if (methods[i].isAnnotationPresent(RequestMapping.class)) {
					RequestMapping rm = methods[i]
							.getAnnotation(RequestMapping.class);

					// An exact value match wins at once if its method() is empty or equals
					// methodType ignoring case. Example: for PathAttr0 "list" on a POST, value
					// "list" with method "get" is skipped.
					if (rm.value().equals(methodName)) {
						if (StrUtil.isNull(rm.method())) {
							method = methods[i];
							break;
						}
						if (methodType.equalsIgnoreCase(rm.method())) {
							method = methods[i];
							break;
						}
					}

					// A mapping with an empty value and a matching method() is kept only as a
					// fallback; if several exist, the last one found in the loop is used.
					if (StrUtil.isNull(rm.value())) {
						if (methodType.equalsIgnoreCase(rm.method())) {
							defMethod = methods[i];
						}
					}

				}
			}

			if (null == method && null != defMethod) {
				method = defMethod;
			}

			return method;
		}
		return method;
	}

}
