/*
 * Formats and parses dates with a new SimpleDateFormat for each call, so calls from several
 * threads share no formatter state.
 */
package com.norvevo.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

	/**
	 * 格式化日期，日期为空时返回""
	 * 
	 * @param date
	 * @param pattern
	 * @return
	 */
	public static String format(Date date, String pattern) {
		if (date == null)
			return "";
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Null text or a bad pattern throws, and text that does not fit the pattern raises
	 * ParseException.
	 */
	public static Date strToDate(String text, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(text);
	}

	public static Date parse(String text, String pattern) throws ParseException {
		return strToDate(text, pattern);
	}

	/**
	 * 当前时间
	 */
	public static class Now {
		public static String fmt_yyyyMMdd() {
			// Gives the current date as eight digits, year then month then day, in the default
			// time zone.
			return format(new Date(), "yyyyMMdd");
		}
	}
}
