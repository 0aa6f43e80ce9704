/*
 * Answers workday questions for rule expressions as text by calling the WorkdayUtils singleton; a
 * null methodType or any exception inside yields "false".
 */
package com.norvevo.workday;

import com.norvevo.tools.StrUtil;

/**
 * 规则内部判断工作日
 * 调用方法：RulesWorkdayUtil.rulesWorkdays("current", "2019-01-09", "");
 * 用于规则中调用的
 */
public class RulesWorkdayUtil {
	
	/**
	 * 判断工作日，用于规则中
	 * @param methodType	方法类型，after:n个工作日后的日期；current：判断当天是否为工作日；其他：当天是否为工作日及n个工作日后的日期；
	 * @param dataTime		正常为yyyy-MM-dd格式，current模式时yyyyMMdd和yyyy-MM-dd都支持；
	 * @param dayNum		工作日天数
	 * @return
	 */
	public static String rulesWorkdays(String methodType, String dataTime, String dayNum) {
		if(StrUtil.isNull(methodType))
			return "false";
		try {
			String timestr = dataTime;
			if("current".equalsIgnoreCase(methodType)){
				// Dashes are stripped so "2019-01-09" and "20190109" both become the yyyyMMdd key;
				// a null dataTime throws and ends as "false".
				boolean mark = WorkdayUtils.getInstance().isWorkday(timestr.replaceAll("-", ""));
				return mark+"";
			}else if("after".equalsIgnoreCase(methodType)){
				// With no dayNum the count is -1, and a count of zero or less returns the start
				// date itself as yyyyMMdd.
				int count = Integer.parseInt(StrUtil.doNull(dayNum, "-1"));
				return WorkdayUtils.getInstance().afterWorkday(timestr, count);
			}else{
				int count = Integer.parseInt(StrUtil.doNull(dayNum, "1"));
				String dataStr = WorkdayUtils.getInstance().afterWorkday(timestr, count);
				boolean mark = WorkdayUtils.getInstance().isWorkday(timestr.replaceAll("-", ""));
				// The result has the form "flag,date"; the date part is empty when no later
				// workday entry is found.
				return mark+","+dataStr;
			}
		}catch (Exception e) {
			System.out.print("执行方法[rulesWorkdays]出错："+e.getMessage()+"；参数：[methodType="+methodType+";dataTime="+dataTime+";dayNum="+dayNum+"]");
		}
		return "false";
	}
	
}
