package com.norvevo.api.api;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.exception.ServiceException;

/**
 * 接口服务类 Overall description
 *
 */
public interface PlatformService<E> {
	/**
	 * 系统调用接口
	 * @param vo
	 * @return
	 * @throws ServiceException
	 */
	public String doService(ParamsVo<E> vo)throws ServiceException;
	
	public String xmlService(ParamsVo<E> vo)throws ServiceException;
}
