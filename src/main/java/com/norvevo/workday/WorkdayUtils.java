/*
 * Gives process-wide access to WorkdayService instances stored by key, with "default" created on
 * the first getInstance from the configured workday_config_path or the classpath config directory.
 * Each overload without a key delegates to "default"; the keyed ones look the key up, so the key
 * must first be registered through setWorkday. isWorkday treats days with no entry as workdays,
 * and afterWorkday walks the default service's ordered list to find the date n workdays later.
 */
package com.norvevo.workday;

import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.DateUtils;
import com.norvevo.tools.StrUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工作日数据工具类，默认加载config下的workday_config.json配置
 */
public class WorkdayUtils {

	protected Logger log = LoggerFactory.getLogger(getClass());
	private static WorkdayUtils instance;

	private Map<String, WorkdayService> service = new HashMap<String, WorkdayService>();

	private String filePath = "";

	private WorkdayUtils() {
		filePath = ConfigUtil.getInstance().findValueByKey("workday_config_path");
		if (StrUtil.isNull(filePath)) {
			log.info("workday_config_path统一配置中为空，读取本地！");
			// 获取类路径下的config目录
			filePath = ConfigUtil.getClassLoaderPath() + "config/";
		}
		log.info("workday_config_path->" + filePath);
		// A missing file is only logged, and the service then starts with no entries.
		if (filePath.indexOf(".jar") == -1) {// 如果是jar包不检查文件
			String filePathWorkday = filePath + "workday_config.json";
			boolean flag = checkFolder(filePathWorkday);
			if (!flag)
				log.error(filePathWorkday + "文件不存在[" + flag + "]！！！！！！！！！！");
		}
		service.put("default", new WorkdayService(filePath));
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized WorkdayUtils getInstance(){
		if (null==instance) 
			instance = new WorkdayUtils();
		return instance;
	}

	/**
	 * 获取所有节假日数据
	 * 
	 * @return
	 */
	public List<Workday> getDayList() {
		return getDayList("default");
	}

	/**
	 * 获取所有节假日数据
	 * 
	 * @param key
	 * @return
	 */
	public List<Workday> getDayList(String key) {
		return service.get(key).getDayList();
	}

	/**
	 * 获取某天相关的配置
	 * 
	 * @param yyyyMMdd
	 * @return
	 */
	public Workday getDay(String yyyyMMdd) {
		return getDay("default", yyyyMMdd);
	}

	/**
	 * 获取某天相关的配置
	 * 
	 * @param yyyyMMdd
	 * @return
	 */
	public Workday getDay(String key, String yyyyMMdd) {
		return service.get(key).getDay(yyyyMMdd);
	}

	/**
	 * 设置某天为工作日或放假
	 * 
	 * @param yyyyMMdd
	 */
	public void setDay(String yyyyMMdd, boolean isWorkday) {
		setDay("default", yyyyMMdd, isWorkday);
	}

	/**
	 * 设置某天为工作日或放假
	 * 
	 * @param yyyyMMdd
	 */
	public void setDay(String key, String yyyyMMdd, boolean isWorkday) {
		Workday dvo = new Workday();
		dvo.setDateStr(yyyyMMdd);
		dvo.setIsWorkday(isWorkday ? "T" : "F");
		service.get(key).setDay(dvo);
	}

	/**
	 * 获取某年度所有的配置
	 * 
	 * @param year
	 * @return
	 */
	public List<Workday> getDayListOfYear(String year) {
		return getDayListOfYear("default", year);
	}

	/**
	 * 获取某年度所有的配置
	 * 
	 * @param year
	 * @return
	 */
	public List<Workday> getDayListOfYear(String key, String year) {
		return service.get(key).getDayListOfYear(year);
	}

	/**
	 * 设置某天为工作日或放假
	 * 
	 * @param dvo
	 */
	public void setDay(Workday dvo) {
		setDay("default", dvo);
	}

	/**
	 * 设置某天为工作日或放假
	 * 
	 * @param dvo
	 */
	public void setDay(String key, Workday dvo) {
		service.get(key).setDay(dvo);
	}

	/**
	 * 获取所有节假日数据
	 * 
	 * @return
	 */
	public Map<String, Workday> getDayMap() {
		return getDayMap("default");
	}

	/**
	 * 获取所有节假日数据
	 * 
	 * @param key
	 * @return
	 */
	public Map<String, Workday> getDayMap(String key) {
		return service.get(key).getDayMap();
	}

	/**
	 * 是否是工作日
	 * 
	 * @param yyyyMMdd
	 * @return
	 */
	public boolean isWorkday(String yyyyMMdd) {
		return isWorkday("default", yyyyMMdd);
	}

	/**
	 * 是否是工作日
	 * 
	 * @param yyyyMMdd
	 * @return
	 */
	public boolean isWorkday(String key, String yyyyMMdd) {
		Workday workday = getDay(key, yyyyMMdd);
		// Days with no entry count as workdays; an entry counts as a workday only when its flag is
		// exactly "T".
		if (null == workday) {
			return true;
		}
		return "T".equals(workday.getIsWorkday());
	}

	/**
	 * n个工作日后的日期
	 * 
	 * @param startDayStr
	 *            如：2015-01-01
	 * @param n
	 * @return
	 * @throws Exception
	 */
	public String afterWorkday(String startDayStr, int n) throws Exception {
		// startDayStr must be yyyy-MM-dd; it is reformatted to the yyyyMMdd key used in the list.
		Date start = DateUtils.strToDate(startDayStr, "yyyy-MM-dd");
		String dayStr = new SimpleDateFormat("yyyyMMdd").format(start);
		return getEndWorkdayStr(n, dayStr);
	}

	/**
	 * n个工作日后的日期
	 * 
	 * @param start
	 * @param n
	 * @return
	 * @throws Exception
	 */
	public Date afterWorkday(Date start, int n) throws Exception {
		String dayStr = DateUtils.format(start, "yyyyMMdd");
		String endStr = getEndWorkdayStr(n, dayStr);
		return DateUtils.parse(endStr, "yyyyMMdd");
	}

	private String getEndWorkdayStr(int n, String dayStr) throws Exception {
		// Zero or negative n returns the start day itself.
		if (n <= 0)
			return dayStr;
		String endStr = "";
		// Counting always uses the default service's list, in its stored order.
		List<Workday> list = getDayList();
		int workdayCount = 0;
		boolean countBegin = false;
		for (int i = 0; i < list.size(); i++) {
			Workday dvo = list.get(i);
			String afterDateStr = dvo.getDateStr();
			// Counting begins only after the start date's own entry, so a start date with no entry
			// yields "".
			if (dayStr.equals(afterDateStr)) {
				countBegin = true;
				continue;
			}
			if (!countBegin)
				continue;

			// Only listed entries flagged "T" are counted, and dates without an entry are not
			// counted here. Example: entries 20190109 F, 20190110 T and 20190111 T with start
			// 20190109 and n=2 give 20190111.
			if ("T".equals(dvo.getIsWorkday()))
				workdayCount++;
			if (workdayCount >= n) {
				endStr = afterDateStr;
				break;
			}
		}
		// Returns "" when fewer than n workday entries follow the start.
		return endStr;
	}

	/**
	 * 设置指定key的工作日服务
	 * 
	 * @param key
	 * @param value
	 */
	public void setWorkday(String key, WorkdayService value) {
		// Replaces any service already under the key, including "default".
		service.put(key, value);
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @return
	 */
	public boolean checkFolder(String folderPath) {
		// Returns false when StrUtil.isNotNull rejects the path, and otherwise whether the file
		// exists.
		boolean result = false;
		if (StrUtil.isNotNull(folderPath)) {
			File newFilePath = new File(folderPath);
			result = newFilePath.exists();
		}
		return result;
	}

}
