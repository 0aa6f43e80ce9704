/*
 * Shared helpers for Excel import and export: path lookup, folder creation, integer checks, GMT
 * date formatting and making title keys unique against those already taken.
 */
package com.norvevo.excp;

import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.StrUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Excel导入导出公共方法
 */
public class ConfigConstant {

	public static boolean isNull(String str) {
		return StrUtil.isNull(str);
	}

	public static String getClassLoaderPath() {
		return ConfigUtil.getClassLoaderPath();
	}

	/**
	 * 创建目录（含上级目录）
	 * 
	 * @param path
	 */
	public static void newCreateFolder(String path) {
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}

	/**
	 * 是否为整数
	 * 
	 * @param text
	 * @return
	 */
	public static boolean isValidNumber(String text) {
		// Accepts an optional leading minus followed by digits after trimming, with no length
		// limit: " 007 " and "-12" pass, while "1.5", "+3" and "" fail.
		return text != null && text.trim().matches("-?\\d+");
	}

	/**
	 * 按GMT格式化日期（jxl单元格日期以GMT给出），无格式时按yyyy-MM-dd，无法格式化时返回null
	 * 
	 * @param date
	 * @param pattern
	 * @return
	 */
	public static String getFormatDate(Date date, String pattern) {
		try {
			// A new formatter per call means no formatter state is shared between threads; a null
			// date or a bad pattern makes the catch return null.
			SimpleDateFormat format = new SimpleDateFormat(StrUtil.doNull(pattern, "yyyy-MM-dd"));
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format.format(date);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 配置文件中标题的存储key，与已有标题重复时加序号
	 * 
	 * @param map
	 * @param title
	 * @return
	 */
	public static String configValidate(Map<String, ?> map, String title) {
		return uniqueTitle(map.keySet(), title);
	}

	/**
	 * Excel中标题的存储key，规则同configValidate
	 * 
	 * @param list
	 * @param title
	 * @return
	 */
	public static String columnValidate(List<String> list, String title) {
		return uniqueTitle(list, title);
	}

	private static String uniqueTitle(Collection<String> titles, String title) {
		// Null or blank titles map to an empty key without checking the collection, so several of
		// them end up sharing it.
		if (title == null || title.trim().length() == 0)
			return "";
		String key = title.trim();
		// Example: with A and A1 already present, title A yields A2; a title with surrounding
		// spaces is trimmed before it is checked and before it is numbered.
		for (int i = 1; titles.contains(key); i++) {
			key = title.trim() + i;
		}
		return key;
	}
}
