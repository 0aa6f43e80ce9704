/*
 * Imports the data described by an ImportVo; implementations choose the result type.
 */
package com.norvevo.excp.core.manager;

import com.norvevo.excp.core.model.ImportVo;

public interface ImportExecl {

	/**
	 * 	导入数据
	 */
	public Object importData(ImportVo vo);

}
