package com.norvevo.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface SecurityFilter {

	public static final int SUCCESS = 1;
	public static final int FAILURE = 0;

	/**
	 * 方法描述: 拦截器接口执行方法
	 * 
	 * @param request
	 * @param response
	 * @return SUCCESS 继续执行, FAILURE 终止请求
	 * @throws IOException
	 * @throws ServletException
	 */
	public int doFilterInvoke(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

	/**
	 * 方法描述: 设置错误页面
	 * 
	 * @param errorPage
	 */
	public void setErrorPage(String errorPage);

}
