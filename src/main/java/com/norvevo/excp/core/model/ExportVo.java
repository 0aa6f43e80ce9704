/*
 * Describes one template export: the output directory, the output file name, the template name and
 * the data map that fills the template. params starts as an empty map and is returned live, so
 * callers can add entries directly.
 */
package com.norvevo.excp.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 导出参数
 */
public class ExportVo {

	/** 导出目录 */
	private String filePath;

	/** 导出文件名 */
	private String newFileName;

	/** 模版名称 */
	private String templateName;

	/** 模版数据 */
	private Map<String, Object> params = new HashMap<String, Object>();

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getNewFileName() {
		return newFileName;
	}

	public void setNewFileName(String newFileName) {
		this.newFileName = newFileName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
