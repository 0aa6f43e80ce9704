/*
 * Keeps the workday and holiday entries from workday_config.json in memory, both as a map keyed by
 * yyyyMMdd and as a list, and rewrites the whole file on every save. The constructor normalizes
 * the directory and loads the file once. Getters read the in-memory data, while setDay updates the
 * map and list, sorts the list by date and writes it back out. When the path contains ".jar",
 * entries are read from the classpath resource config/workday_config.json instead.
 */
package com.norvevo.workday;

import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.LogUtil;
import com.norvevo.tools.StrUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工作日与节假日数据服务类
 */
public class WorkdayService {
	
	//打印日志
	private static Logger log = LoggerFactory.getLogger(WorkdayService.class);
	
	private String filePathName;
	
	/** 文件名 */
	private static final String fileName = "workday_config.json";
	
	/**日期Map（key=yyyyMMdd）*/
	private Map<String, Workday> dayMap = new LinkedHashMap<String, Workday>();
	
	/**日期List（按yyyyMMdd日期排序）*/
	private List<Workday> dayList = new ArrayList<Workday>();
	
	/**
	 * 构造函数
	 * 处理制定目录下的工作日数据
	 * @param filePathName
	 */
	public WorkdayService(String filePathName) {
		// A trailing "/" is added so that filePathName+fileName forms a path, for example "conf"
		// becomes "conf/"; jar paths are left as they are because reading then uses the classpath.
		if(StrUtil.isNotNull(filePathName)&&filePathName.indexOf(".jar")==-1&&!filePathName.endsWith(File.separator)&&!filePathName.endsWith("/")){
			filePathName +="/";
		}
		this.filePathName = filePathName; 
		initFromFile();
	}
	
	/**
	 * 读取文件的数据
	 */
	private void initFromFile(){
		String jsonString = readFile(filePathName);
		if(jsonString==null)//没有找到json 文件
			return;
		// An empty or unreadable file leaves both collections empty, since readFile returns
		// whatever text it managed to read, possibly "".
		if(!"".equals(jsonString.trim())){
			JSONArray array = JSONArray.fromObject(jsonString);
			for(int i=0;i<array.size();i++){
				JSONObject jsonObject = array.getJSONObject(i);
				Workday dvo = (Workday)JSONObject.toBean(jsonObject, Workday.class);
				// A later entry for the same date replaces the earlier one in the map, while the
				// list keeps both.
				dayMap.put(dvo.getDateStr(), dvo);
				dayList.add(dvo);
			}
		}
	}
	
	/**
	 * 根据配置文件的设定存储配置（老规则）
	 * @param newDay
	 */
	private void saveDayOld(Workday newDay){
		// rmOrup selects the storage rule: "0", the default when unset, keeps every entry; "1"
		// keeps only non-workdays; any other value changes neither memory nor file.
		String rmOrup = ConfigUtil.getInstance().findValueByKey("rmOrup");
		rmOrup = StrUtil.doNull(rmOrup, "0");
		if("0".equals(rmOrup)){//都存储
			//先处理List结构的
			for(int i=0;i<dayList.size();i++){
				Workday dvo = dayList.get(i);
				if(dvo.getDateStr().equals(newDay.getDateStr())){
					dayList.remove(i);
					i--;
				}
			}
			dayMap.put(newDay.getDateStr(), newDay);
			dayList.add(newDay);
			//进行日期排序
			Collections.sort(dayList, new DayCompara(true));
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<dayList.size();i++){
				Workday dvo = dayList.get(i);
				String temp = JSONObject.fromObject(dvo).toString();
				if(i!=0){
					sb.append(",").append("\r\n");
				}
				sb.append(temp);
			}
			String str = "";
			// Entries are joined with ",\r\n" and wrapped in brackets; an empty list writes an
			// empty string, which initFromFile reads back as no entries.
			if(sb.length()>0){
				str = "[\r\n"+sb.toString()+"\r\n]";
			}
			newFile(filePathName+fileName, str);
		}else if("1".equals(rmOrup)){//只存储非工作日
			// The day's existing entries are dropped first. A day set back to workday needs no new
			// entry, since days without one count as workdays.
			//先处理List结构的
			for(int i=0;i<dayList.size();i++){
				Workday dvo = dayList.get(i);
				if(dvo.getDateStr().equals(newDay.getDateStr())){
					dayList.remove(i); 
					i--;
				}
			}
			if(newDay.getIsWorkday().equals("T")){//是工作日则删除已有配置
				dayMap.remove(newDay.getDateStr());
			}else{
				dayMap.put(newDay.getDateStr(), newDay);
				dayList.add(newDay);
			}
			//进行日期排序
			Collections.sort(dayList, new DayCompara(true));
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<dayList.size();i++){
				Workday dvo = dayList.get(i);
				String temp = JSONObject.fromObject(dvo).toString();
				if(i!=0){
					sb.append(",").append("\r\n");
				}
				sb.append(temp);
			}
			String str = "";
			if(sb.length()>0){
				str = "[\r\n"+sb.toString()+"\r\n]";
			}
			newFile(filePathName+fileName, str);
		}
	}
	
	private static class DayCompara implements Comparator {
		/**
		 * Compares the dateStr texts with a Chinese-locale Collator; when isASC is false the sign
		 * is flipped to reverse the order.
		 */
		static Comparator cmp = Collator.getInstance(Locale.CHINA); 
		boolean isASC = true;
		public DayCompara(boolean isAsc) {
			isASC = isAsc;
		}
	    /** 
	     * 根据日期比较,包含两个比较对象,需要化转后进行比较.
	     */ 
		@Override
		public int compare(Object o1, Object o2) {
			Workday a1 = (Workday)o1;
	        Workday a2 = (Workday)o2;
	        String dataStrA = a1.getDateStr();
	        String dataStrB = a2.getDateStr();
	        int result = cmp.compare(dataStrA, dataStrB);
	        return isASC?result:-result; 
	    }
	}
	
	/**
	 * 读取文件信息
	 * @param filePath
	 */
	private static String readFile(String filePath){
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		FileReader read = null;
		try {
			// For a jar path, filePath is ignored and the fixed classpath resource is read.
			if(filePath.indexOf(".jar")!=-1){//如果是jar包不支持文件读取，从classpath读取
				InputStreamReader inputStreamReader = new InputStreamReader(WorkdayService.class.getClassLoader().getResourceAsStream("config/workday_config.json"));
				br = new BufferedReader(inputStreamReader);
			}else{
				read = new FileReader(filePath+fileName);
				br = new BufferedReader(read);
			}
			String row = "";
			// Lines are appended without separators; on any error it is logged and the text read
			// so far is returned.
			while ((row = br.readLine()) != null) {
		         sb.append(row);
		    }
		} catch (Exception e) {
			LogUtil.error("readFile file error!"+e);
			e.printStackTrace();
		}finally {
			IOUtils.closeQuietly(br);
			IOUtils.closeQuietly(read);
		}
		return sb.toString();
	}
	
	/**
	 * 生成文件
	 * @param filePathAndName
	 * @param fileContent
	 */
	private static void newFile(String filePathAndName, String fileContent) {
		FileWriter resultFile = null;
		PrintWriter myFile = null;
		try {
			File myFilePath = new File(filePathAndName);
			// A missing file is created; an existing one is overwritten rather than appended to,
			// and println adds a trailing line break. Write errors are only logged.
			if (!myFilePath.exists()) {
				myFilePath.createNewFile();
			}
			resultFile = new FileWriter(myFilePath);
			myFile = new PrintWriter(resultFile);
			myFile.println(fileContent);
		} catch (Exception e) {
			log.error("new file error!"+e);
		}finally{
			IOUtils.closeQuietly(myFile);
			IOUtils.closeQuietly(resultFile);
		}
	}
	
	/**
	 * 获取指定年份的所有节假日数据
	 * @param year	yyyy
	 * @return
	 */
	public List<Workday> getDayListOfYear(String year){
		List<Workday> list = new ArrayList<Workday>();
		for(int i=0;i<dayList.size();i++){
			Workday vo = dayList.get(i);
			// Matching is by prefix, so "2019" selects dates such as "20190101".
			if(vo.getDateStr().startsWith(year))
				list.add(vo);
		}
		return list;
	}
	
	/**
	 * 获取所有节假日数据
	 * @return
	 */
	public List<Workday> getDayList() {
		// Returns the live list, so changes by the caller affect this service and later saves.
		return dayList;
	}
	
	/**
	 * 获取所有节假日数据
	 * @return
	 */
	public Map<String, Workday> getDayMap() {
		return dayMap;
	}
	
	/**
	 * 保存放假配置
	 * @param dvo
	 */
	public void setDay(Workday dvo){
		saveDayOld(dvo);
	}
	
	/**
	 * 获取对应日期的节假日对象
	 * @param yyyyMMdd
	 * @return
	 */
	public Workday getDay(String yyyyMMdd){
		return dayMap.get(yyyyMMdd);
	}
	
}
