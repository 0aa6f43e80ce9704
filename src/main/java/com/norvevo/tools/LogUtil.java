/*
 * Sends error messages to one shared SLF4J logger named after this class.
 */
package com.norvevo.tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志工具类
 */
public class LogUtil {

	private static Logger log = LoggerFactory.getLogger(LogUtil.class);

	public static void error(String msg) {
		log.error(msg);
	}
}
