/*
 * Sends each request to the subclass method chosen by the inherited lookup and calls it with the
 * request and response, doing nothing when no method is found.
 */
package com.norvevo.servlet;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rest 风格 Servlet 基类：按 PathAttr0 调用 RequestMapping 注释的方法(request, response)
 */
public abstract class ResultFullServletSupper extends SupperAction {

	@Override
	protected void doInvoke(HttpServletRequest request, HttpServletResponse response, String methodType) throws Exception {
		Method method = doInvoke(getClass(), request, response, methodType);
		if (null != method) {
			// setAccessible lets private handlers be called; each must take exactly a request and
			// a response, or invoke throws IllegalArgumentException.
			method.setAccessible(true);
			method.invoke(this, request, response);
		}
	}
}
