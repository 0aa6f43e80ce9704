/*
 * A Task record extended with a system name, server IP and run parameters. It can be built empty
 * or from a map keyed by field name, which also fills the fields inherited from Task.
 */
package com.norvevo.database.model;

import com.norvevo.tools.StrUtil;

import java.util.Map;

public class TaskEntity extends Task{
	//系统名称
	private String sysName;
	//服务器IP地址
	private String serverIp;
	//运行任务时的执行参数
	private String paramStr;
	
	public TaskEntity(){
		
	}
	
	public TaskEntity(Map map) {
		// Each value goes through String.valueOf, so a key missing from the map leaves the text
		// "null" in a String field rather than a null reference.
		this.taskKey = String.valueOf(map.get("taskKey"));
		this.className = String.valueOf(map.get("className"));
		this.methodName = String.valueOf(map.get("methodName"));
		this.taskType = String.valueOf(map.get("taskType"));
		// Numeric fields hand their text to StrUtil.doNull with "0" as the fallback and then parse
		// it, so text that is not a whole number makes Long.valueOf or Integer.valueOf throw
		// NumberFormatException.
		this.intervalType =Long.valueOf(StrUtil.doNull(String.valueOf(map.get("intervalType")),"0"));
		this.hour =Long.valueOf(StrUtil.doNull(String.valueOf(map.get("hour")),"0"));
		this.minute =Long.valueOf(StrUtil.doNull(String.valueOf(map.get("minute")),"0"));
		this.second =Long.valueOf(StrUtil.doNull(String.valueOf(map.get("second")),"0"));
		this.description = String.valueOf(map.get("description"));
		this.startTime =Integer.valueOf(StrUtil.doNull(String.valueOf(map.get("startTime")),"0"));
		this.endTime =Integer.valueOf(StrUtil.doNull(String.valueOf(map.get("endTime")),"0"));
		this.taskStatus =Integer.valueOf(StrUtil.doNull(String.valueOf(map.get("taskStatus")),"0"));
		this.sysName = String.valueOf(map.get("sysName"));
		this.serverIp = String.valueOf(map.get("serverIp"));
		this.paramStr = String.valueOf(map.get("paramStr"));
	}
	
	
	public String getSysName() {
		return sysName;
	}

	public void setSysName(String sysName) {
		this.sysName = sysName;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getParamStr() {
		return paramStr;
	}

	public void setParamStr(String paramStr) {
		this.paramStr = paramStr;
	}
	
	
}
