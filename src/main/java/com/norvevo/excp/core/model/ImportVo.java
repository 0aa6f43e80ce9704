/*
 * Describes one import: the file path, the model id to use and extra named values. The extra
 * values are read one key at a time, and setParams adds or overwrites a single entry instead of
 * replacing the map.
 */
package com.norvevo.excp.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 导入参数
 */
public class ImportVo {

	/** 导入文件路径 */
	private String filePath;

	/** 配置文件中的model id */
	private String modelName;

	/** 其他参数，如valueMap */
	private Map<String, Object> params = new HashMap<String, Object>();

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public Object getParams(String key) {
		return params.get(key);
	}

	public void setParams(String key, Object value) {
		params.put(key, value);
	}
}
