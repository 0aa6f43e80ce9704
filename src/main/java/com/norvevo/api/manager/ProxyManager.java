package com.norvevo.api.manager;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.exception.BusinessException;

/**
 * 程序自调用接口 Overall description
 *
 */
public interface ProxyManager<E> {
	/**
	 * 保存数据操作
	 * @param vo
	 * @return
	 * @throws BusinessException
	 */
	public Object saveInvoke(ParamsVo<E> vo)throws BusinessException;
	/**
	 * 执行方法
	 * @param vo
	 * @return
	 * @throws BusinessException
	 */
	public Object doInvoke(ParamsVo<E> vo) throws BusinessException;
}
