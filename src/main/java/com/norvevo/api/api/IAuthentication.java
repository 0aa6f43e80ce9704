package com.norvevo.api.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 权限验证接口 Overall description
 *
 */
public interface IAuthentication {
	/**
	 * 权限判断，实现此接口
	 * @param object
	 * @param request
	 * @param response
	 * @param type
	 * @param authParam
	 * @return
	 */
	public boolean aouthSecurity(Object object,HttpServletRequest request, HttpServletResponse response,String type,String authParam);
}
