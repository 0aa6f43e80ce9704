/*
 * Holds one import model: the target class name, lookups of its property settings by Excel title
 * and by column number, and name maps for error-flag and error-message properties. Every map
 * starts empty and the getters return the live maps, so callers fill them in place.
 */
package com.norvevo.excp;

import java.util.HashMap;
import java.util.Map;

/**
 * 导入配置文件中的一个model
 */
public class RuturnConfig {

	private String className;

	/** key为Excel标题 */
	private Map<String, RuturnPropertyParam> propertyMap = new HashMap<String, RuturnPropertyParam>();

	/** key为列序号 */
	private Map<String, RuturnPropertyParam> columnMap = new HashMap<String, RuturnPropertyParam>();

	/** 错误标记属性：name */
	private Map<String, String> flagMap = new HashMap<String, String>();

	/** 错误信息属性：name、excelTitleName */
	private Map<String, String> messageMap = new HashMap<String, String>();

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public Map<String, RuturnPropertyParam> getPropertyMap() {
		return propertyMap;
	}

	/**
	 * Setters store the caller's map itself, so later changes made through either reference are
	 * seen by both.
	 */
	public void setPropertyMap(Map<String, RuturnPropertyParam> propertyMap) {
		this.propertyMap = propertyMap;
	}

	public Map<String, RuturnPropertyParam> getColumnMap() {
		return columnMap;
	}

	public void setColumnMap(Map<String, RuturnPropertyParam> columnMap) {
		this.columnMap = columnMap;
	}

	public Map<String, String> getFlagMap() {
		return flagMap;
	}

	public void setFlagMap(Map<String, String> flagMap) {
		this.flagMap = flagMap;
	}

	public Map<String, String> getMessageMap() {
		return messageMap;
	}

	public void setMessageMap(Map<String, String> messageMap) {
		this.messageMap = messageMap;
	}
}
