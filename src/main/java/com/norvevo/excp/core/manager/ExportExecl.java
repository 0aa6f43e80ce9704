/*
 * Exports the data described by an ExportVo; implementations choose the result type.
 */
package com.norvevo.excp.core.manager;

import com.norvevo.excp.core.model.ExportVo;

public interface ExportExecl {

	/**
	 * 	导出数据
	 */
	public Object exportData(ExportVo vo);
}
