package com.norvevo.api.manager;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.exception.BusinessException;

import java.util.List;

/**
 * 公共Manager Overall description
 *
 */
public interface BaseManager<E> {

	/**
	 * 保存数据
	 * @param vo
	 * @return
	 * @throws BusinessException
	 */
	public String saveInfo(ParamsVo<E> vo)throws BusinessException;
	/**
	 * 更新数据
	 * @param vo
	 * @return
	 * @throws BusinessException
	 */
	public boolean editInfo(ParamsVo<E> vo)throws BusinessException;
	/**
	 * 删除操作
	 * @param vo
	 * @return
	 * @throws BusinessException
	 */
	public boolean deleteInfo(ParamsVo<E> vo)throws BusinessException;
	/**
	 * 执行后台业务实现方法
	 * @param vo
	 * @return
	 */
	public Object execute(ParamsVo<E> vo);
	/**
	 * 查询信息信息接口
	 * @param vo
	 * @return
	 */
	public Object getInfoById(ParamsVo<E> vo);
	
	/**
	 * 查询列表
	 * @param vo
	 * @return
	 */
	public List<E> getList(ParamsVo<E> vo);

	/**
	 * 获得数量
	 * @param vo
	 * @return
	 */
	public long countInfo(ParamsVo<E> vo);
	
}
