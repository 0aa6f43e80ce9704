/*
 * Holds one property entry of an import model and keeps every setting, numeric ones included, as
 * an unparsed String. Each field is null until it is set, so readers must handle absence and do
 * their own parsing.
 */
package com.norvevo.excp;

/**
 * 导入配置文件中的property属性
 */
public class RuturnPropertyParam {

	private String name;
	private String column;
	private String excelTitleName;
	/**
	 * isNull is text, not a boolean; what values it accepts is up to the code that reads it.
	 */
	private String isNull;
	private String columnWidth;
	private String dataType;
	/**
	 * maxLength and columnWidth can hold non-numeric text, so parsing either one may throw
	 * NumberFormatException.
	 */
	private String maxLength;
	private String fixity;
	private String codeTableName;
	private String defaultValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getExcelTitleName() {
		return excelTitleName;
	}

	public void setExcelTitleName(String excelTitleName) {
		this.excelTitleName = excelTitleName;
	}

	public String getIsNull() {
		return isNull;
	}

	public void setIsNull(String isNull) {
		this.isNull = isNull;
	}

	public String getColumnWidth() {
		return columnWidth;
	}

	public void setColumnWidth(String columnWidth) {
		this.columnWidth = columnWidth;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(String maxLength) {
		this.maxLength = maxLength;
	}

	public String getFixity() {
		return fixity;
	}

	public void setFixity(String fixity) {
		this.fixity = fixity;
	}

	public String getCodeTableName() {
		return codeTableName;
	}

	public void setCodeTableName(String codeTableName) {
		this.codeTableName = codeTableName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
