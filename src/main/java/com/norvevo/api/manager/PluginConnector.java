/*
 * Single execute entry point taking a raw ParamsVo; may throw any Exception.
 */
package com.norvevo.api.manager;

import com.norvevo.api.vo.ParamsVo;

/**
 * 程序自调用接口 Overall description
 *
 */
public interface PluginConnector {
	
	public Object execute(ParamsVo vo) throws Exception;
	
}
