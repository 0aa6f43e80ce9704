package com.norvevo.api.api;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.exception.ServiceException;

/**
 * 程序自调用接口 Overall description
 *
 */
public interface ApiService {
	/**
	 * 自调用接口，当无远程接口时调用这个接口
	 * @param vo
	 * @return
	 * @throws ServiceException
	 */
	public ResultEntity doService(ParamsVo vo)throws ServiceException;
}
