package com.norvevo.api.api;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * 接口服务类 Overall description
 *
 */
@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface SystemService {
	/**
	 * 系统调用接口
	 * @param xmlStr
	 * @param paramType
	 * @return
	 */
	public String doService(String xmlStr,ParamType paramType);
	
	public enum ParamType{JSON,XML}
}
