package com.norvevo.workday;

/**
 * 日期配置：dateStr 为 yyyyMMdd，isWorkday 为 T 工作日 / F 非工作日
 */
public class Workday {

	private String dateStr;

	private String isWorkday;

	public String getDateStr() {
		return dateStr;
	}

	public void setDateStr(String dateStr) {
		this.dateStr = dateStr;
	}

	public String getIsWorkday() {
		return isWorkday;
	}

	public void setIsWorkday(String isWorkday) {
		this.isWorkday = isWorkday;
	}
}
