/*
 * Serializable holder for the license terms: company, server address, start date, term in months,
 * user peak and a formal flag. Fields start as empty strings, zero and "0". getBegintime fills in
 * a start date when none was set.
 */
package com.norvevo.license.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class LecenceMsg implements Serializable ,Comparable<Object> {
	private String company = "";
	private String serverip = ""; // ip地址
	private String servermac = ""; // Mac 地址
	private Date begintime; // 起始有效时间
	private int timeleng = 0; // 有效时长，按月统计
	private int usernumber = 0; // 用户在线峰值
	private String isformal = "0";

	@Override
	public int compareTo(Object o){
		return 0;
	}

	@Override
	public String toString() {
		return "LecenceMsg [begintime=" + begintime + ", company=" + company
				+ ", serverip=" + serverip + ", servermac=" + servermac
				+ ", timeleng=" + timeleng + ", usernumber=" + usernumber 
				+ "]";
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getServerip() {
		return serverip;
	}

	public void setServerip(String serverip) {
		this.serverip = serverip;
	}

	public String getServermac() {
		return servermac;
	}

	public void setServermac(String servermac) {
		this.servermac = servermac;
	}

	public Date getBegintime() {
		// The default is stored in the field, so later calls return the same date instead of
		// moving with the clock.
		if (null == begintime) {
			Calendar calendar = Calendar.getInstance();
			// Calendar is lenient by default, so going below day 1 rolls back a year: on January 5
			// (day 5) this sets day -5, which gives December 26 of the previous year with the time
			// of day unchanged.
			calendar.set(calendar.DAY_OF_YEAR, calendar.get(calendar.DAY_OF_YEAR) - 10);
			begintime = calendar.getTime();
		}
		return begintime;
	}

	public void setBegintime(Date begintime) {
		this.begintime = begintime;
	}

	public int getTimeleng() {
		return timeleng;
	}

	public void setTimeleng(int timeleng) {
		this.timeleng = timeleng;
	}

	public int getUsernumber() {
		return usernumber;
	}

	public void setUsernumber(int usernumber) {
		this.usernumber = usernumber;
	}

	public String getIsformal() {
		return isformal;
	}

	public void setIsformal(String isformal) {
		this.isformal = isformal;
	}
}
