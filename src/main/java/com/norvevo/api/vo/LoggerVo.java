/*
 * Holds the fields of one operation log record: system, module, user, timing, title and summary,
 * old and new object data, and four check fields. Two constructors fill different subsets and
 * everything else is set through setters. toString joins ten of the fields into one labelled line.
 * No field is validated or derived from another here.
 */
package com.norvevo.api.vo;

/**
 * 日志记录工具类,公共方法体 Overall description
 *
 */
public class LoggerVo {
	/**
	 * 系统应用
	 */
	private String sysId;
	/**
	 * 系统域名
	 */
	private String sysDomain;

	/**
	 * 模块标识
	 */
	private String unitId;
	
	/**
	 * 日志类型
	 */
	private Long logType;
	
	/**
	 * 日志等级
	 */
	private Long logLevel;
	
	/**
	 * 操作类型
	 */
	private Long logDoType;
	
	/**
	 * 操作时间转换为long型
	 */
	private Long logTimeLong;
	
	/**
	 * 操作时间
	 */
	private String logTimeStr;
	
	/**
	 * 操作人
	 */
	private String logOperator;
	
	/**
	 * 操作ip或域名
	 */
	private String logIp;
	
	/**
	 * 日志标题
	 */
	private String logTitle;
	
	/**
	 * 存在的操作对象名称
	 */
	private String logObj;
	
	/**
	 * 日志概要
	 */
	private String logSummary;
	
	/**
	 * 日志结果
	 */
	private Long logResult;
	
	/**
	 * 详细位置
	 */
	private String logLocation;
	
	/**
	 * 原始数据
	 */
	private String logObjOld;
	
	/**
	 * 数据变更，新数据
	 */
	private String logObjNew;

	/**
	 * The four check fields are filled only through their setters; neither constructor touches
	 * them.
	 */
	private Long checkFlag;
	
	private String checkUser;
	
	private String checkResume;
	
	private String checkTime;

	/**
	 * userId, userEname and userCname are set only by the thirteen-argument constructor or by
	 * setters.
	 */
	private String userId;
	
	private String userEname;
	
	private String userCname;
	
	private String unitEname;
	private String unitCname;
	
	/**
	 * sysEname is kept apart from sysId; toString prints sysEname and never sysId.
	 */
	private String sysEname;
	
	/*空间标识*/
	private String spaceEname;
	
	/**
	 * Leaves every field null; callers fill it through setters.
	 */
	public LoggerVo(){
		
	}
	
	/**
	 * Nine-argument form with sysEname first; leaves sysId, unitId, logTimeStr, logIp and all user
	 * fields null, so toString prints "null" for them.
	 */
	public LoggerVo(String  sysEname, String unitEname, String unitCname, String logTitle, String logObj, String logSummary, String logObjOld, String logObjNew, String spaceEname){
		this.sysEname = sysEname;
		this.unitEname = unitEname;
		this.unitCname = unitCname;
		this.logTitle = logTitle;
		this.logObj = logObj;
		this.logSummary = logSummary;
		this.logObjOld = logObjOld;
		this.logObjNew = logObjNew;
		this.spaceEname=spaceEname;
	}

	/**
	 * Thirteen-argument form; unitEname and unitCname come before sysEname here, the reverse of
	 * the nine-argument order, so positional calls must follow this list. logSummary, logObjOld
	 * and logObjNew stay null.
	 */
	public LoggerVo(String sysId,String unitId,String logTimeStr,String logIp,
			String logTitle,String logObj,String userId,String userEname,String userCname,String unitEname,
			String unitCname,String sysEname,String spaceEname){
		this.sysId = sysId;
		this.unitId = unitId;
		this.logTimeStr = logTimeStr;
		this.logIp = logIp;
		this.logTitle = logTitle;
		this.logObj = logObj;
		this.userId = userId;
		this.userEname = userEname;
		this.userCname = userCname;
		this.unitEname = unitEname;
		this.unitCname = unitCname;
		this.sysEname = sysEname;
		this.spaceEname=spaceEname;
	}
	
	/**
	 * Accessors below read and write fields directly with no checks, so null and empty values are
	 * stored as given.
	 */
	public String getSysId() {
		return sysId;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public String getSysDomain() {
		return sysDomain;
	}

	public void setSysDomain(String sysDomain) {
		this.sysDomain = sysDomain;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	/**
	 * logType, logLevel, logDoType and logResult are boxed Long, so unset values read back as
	 * null, not zero.
	 */
	public Long getLogType() {
		return logType;
	}

	public void setLogType(Long logType) {
		this.logType = logType;
	}

	public Long getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Long logLevel) {
		this.logLevel = logLevel;
	}

	public Long getLogDoType() {
		return logDoType;
	}

	public void setLogDoType(Long logDoType) {
		this.logDoType = logDoType;
	}

	/**
	 * logTimeLong is never computed from logTimeStr here; each keeps whatever its setter received.
	 */
	public Long getLogTimeLong() {
		return logTimeLong;
	}

	public void setLogTimeLong(Long logTimeLong) {
		this.logTimeLong = logTimeLong;
	}

	public String getLogTimeStr() {
		return logTimeStr;
	}

	public void setLogTimeStr(String logTimeStr) {
		this.logTimeStr = logTimeStr;
	}

	public String getLogOperator() {
		return logOperator;
	}

	public void setLogOperator(String logOperator) {
		this.logOperator = logOperator;
	}

	public String getLogIp() {
		return logIp;
	}

	public void setLogIp(String logIp) {
		this.logIp = logIp;
	}

	public String getLogTitle() {
		return logTitle;
	}

	public void setLogTitle(String logTitle) {
		this.logTitle = logTitle;
	}

	public String getLogObj() {
		return logObj;
	}

	public void setLogObj(String logObj) {
		this.logObj = logObj;
	}

	public String getLogSummary() {
		return logSummary;
	}

	public void setLogSummary(String logSummary) {
		this.logSummary = logSummary;
	}

	public Long getLogResult() {
		return logResult;
	}

	public void setLogResult(Long logResult) {
		this.logResult = logResult;
	}

	public String getLogLocation() {
		return logLocation;
	}

	public void setLogLocation(String logLocation) {
		this.logLocation = logLocation;
	}

	public String getLogObjOld() {
		return logObjOld;
	}

	public void setLogObjOld(String logObjOld) {
		this.logObjOld = logObjOld;
	}

	public String getLogObjNew() {
		return logObjNew;
	}

	public void setLogObjNew(String logObjNew) {
		this.logObjNew = logObjNew;
	}

	public Long getCheckFlag() {
		return checkFlag;
	}

	public void setCheckFlag(Long checkFlag) {
		this.checkFlag = checkFlag;
	}

	public String getCheckUser() {
		return checkUser;
	}

	public void setCheckUser(String checkUser) {
		this.checkUser = checkUser;
	}

	public String getCheckResume() {
		return checkResume;
	}

	public void setCheckResume(String checkResume) {
		this.checkResume = checkResume;
	}

	public String getCheckTime() {
		return checkTime;
	}

	public void setCheckTime(String checkTime) {
		this.checkTime = checkTime;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserEname() {
		return userEname;
	}

	public void setUserEname(String userEname) {
		this.userEname = userEname;
	}

	public String getUserCname() {
		return userCname;
	}

	public void setUserCname(String userCname) {
		this.userCname = userCname;
	}

	public String getUnitEname() {
		return unitEname;
	}

	public void setUnitEname(String unitEname) {
		this.unitEname = unitEname;
	}

	public String getUnitCname() {
		return unitCname;
	}

	public void setUnitCname(String unitCname) {
		this.unitCname = unitCname;
	}

	public String getSysEname() {
		return sysEname;
	}

	public void setSysEname(String sysEname) {
		this.sysEname = sysEname;
	}
	
	public String getSpaceEname() {
		return spaceEname;
	}

	public void setSpaceEname(String spaceEname) {
		this.spaceEname = spaceEname;
	}

	/**
	 * Prints ten fields in fixed order as label=value; null fields appear as the text null, and
	 * the last entry has no trailing semicolon. With only sysEname set to "app", the output starts
	 * 所属应用=app;所属模块标识=null;. The 操作概要 label shows logTitle, and logSummary is not printed.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("所属应用=" + sysEname + ";")
			.append("所属模块标识=" + unitEname + ";")
			.append("所属模块名称=" + unitCname + ";")
			.append("操作对象=" + logObj + ";")
			.append("操作概要=" + logTitle + ";")
			.append("操作IP或域名=" + logIp + ";")
			.append("操作人账号=" + userEname + ";")
			.append("操作人姓名=" + userCname + ";")
			.append("操作时间=" + logTimeStr + ";")
			.append("所属空间="+spaceEname);
		return sb.toString();
	}
	
}
