package com.norvevo.api.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 登录接口 Overall description
 *
 */
public interface IBaseLoginUser {
	/**
	 * 查询登录用户信息，可通过Token查询
	 * 也可以采用cookie方式，进行用户数据查询
	 * Object 建议封装到UserVo实体内
	 * @param token
	 * @return
	 */
	public Object findLoginUser(String token,HttpServletRequest request, HttpServletResponse response);
	/**
	 * 查询登录用户信息，可通过Token查询
	 * 不采用cookie方式，直接通过用户名进行用户数据查询
	 * Object 建议封装到UserVo实体内
	 * @param token
	 * @param userName
	 * @return
	 */
	default public Object findLoginUser(String token,String userName,HttpServletRequest request, HttpServletResponse response){
		return null;
	}
}
