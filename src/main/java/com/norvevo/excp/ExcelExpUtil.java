/*
 * Writes lists of record maps into Excel sheets, as in-memory HSSF (.xls) or streaming SXSSF
 * (.xlsx) workbooks, and fills jXLS templates from the classpath. A caller creates a workbook with
 * getHSSFWorkbook or getSXSSFWorkbook, then calls doInvoke once or more with a batch of records
 * and a running row number. It then saves the workbook with writeXls or writeXlsx. Columns come
 * either from the keys of the first record or from column configurations that name a title, a
 * source attribute and an optional value dictionary.
 */
package com.norvevo.excp;

import com.norvevo.tools.DateUtils;
import com.norvevo.tools.PropertiesConfig;
import com.norvevo.tools.StrUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.jxls.transformer.XLSTransformer;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelExpUtil {
	private static Logger logger = LoggerFactory.getLogger(ExcelExpUtil.class);
	/**
	 * 获取Excel操作对象2003版本（针对最大行数为65535）
	 * @return HSSFWorkbook HSSF对象
	 */
	public static HSSFWorkbook getHSSFWorkbook(){
		return new HSSFWorkbook();
	}
	
	/**
	 * 获取Excel操作对象2007版本（针对最大行数为100w+）
	 * @param rowAccessWindowSize 缓存数据条数（此参数为内存优化形参）
	 * @return SXSSFWorkbook SXSSF对象
	 */
	public static SXSSFWorkbook getSXSSFWorkbook(int rowAccessWindowSize){
		// SXSSF keeps only the last rowAccessWindowSize rows in memory and flushes older ones to
		// temporary files, so rows must be written in ascending order and the workbook saved with
		// writeXlsx, which disposes of those files.
		return new SXSSFWorkbook(rowAccessWindowSize);
	}
	
	/**
	 * 构建Excel行集合
	 * @param workbook 工作薄
	 * @param sheetName 工作表名称
	 * @param cells 行集合
	 * @param params 参数集合
	 * @param rowNum 行号
	 * @throws Exception
	 */
	public static void doInvoke(Workbook workbook,String sheetName,List<Map> cells,List<Map> params,int rowNum) throws Exception{
		// Any workbook that is not HSSF is cast to SXSSFWorkbook, so an XSSFWorkbook or other type
		// fails with ClassCastException.
		if(workbook instanceof HSSFWorkbook){
			doInvokeForXls((HSSFWorkbook) workbook, sheetName,cells,params,rowNum);
		}else{
			doInvokeForXlsx((SXSSFWorkbook) workbook, sheetName, cells, params, rowNum);
		}
	}
	
	/**
	 * 导出excel，根据模板导出
	 * @param filePath
	 * @param fileName
	 * @param templateFile xls模板
	 * @param beanParams
	 * @return
	 */
	public static String downLoadExcel(String filePath,String fileName,String templateFile,
			Map<String,Object> beanParams){
		// Returns the written file's path, or the empty string when any step fails, because result
		// is only set after the write succeeds.
		String result = "";
		
		OutputStream out = null;  
		InputStream is = null;
		try {  
			// With no filePath the directory is UPLOAD_DIRECTORY from config.properties plus
			// "export", adding a slash only when needed: "/data" and "/data/" both become
			// "/data/export". The directory is not created here, so if it is missing the stream
			// cannot be opened and the empty string is returned.
			if(StrUtil.isNull(filePath)){
				filePath = PropertiesConfig.getLocalBykey("config.properties", "UPLOAD_DIRECTORY");
				filePath = filePath+(filePath.endsWith("/") ? "" : "/")+"export";
			}
			if(StrUtil.isNull(fileName)){
				fileName = DateUtils.format(new Date(), "yyyyMMddHHmmssSSS")+".xlsx";
			}
			out = new BufferedOutputStream(new FileOutputStream(filePath+"/"+fileName)); 
			is = ExcelExpUtil.class.getClassLoader().getResourceAsStream("templates/"+templateFile);
			XLSTransformer  transformer = new XLSTransformer(); 
			Workbook workbook = transformer.transformXLS(is, beanParams);
			workbook.write(out);
			result = filePath+"/"+fileName;
		} catch (Exception e) {
			logger.error("导出excel出错：",e);
		}finally{
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(out);
		}
		
		return result;
	}

	/**
	 * 构建Excel行集合 2003版Excel构建
	 * @param workbook 工作薄
	 * @param sheetName 工作表名称
	 * @param cells 行集合
	 * @param params 参数集合
	 * @param rowNum 行号
	 * @throws Exception
	 */
	public static void doInvokeForXls(HSSFWorkbook workbook,String sheetName,List<Map> cells,List<Map> params,int rowNum) throws Exception{
		int infoSize = params.size();
		HSSFSheet  sheet = null;
		// POI rejects a second sheet with an existing name, so a repeated call with the same
		// sheetName falls back to that sheet and appends to it, which lets a caller export in
		// batches.
		try {
			sheet = workbook.createSheet(sheetName);
		} catch (Exception e) {
			sheet = workbook.getSheet(sheetName);
		}
		
		// With no column configuration the columns are the keys of the first record in its map
		// iteration order (insertion order for a LinkedHashMap such as Utils.lmap returns); params
		// must then be non-empty or params.get(0) throws IndexOutOfBoundsException.
		if(StrUtil.isEmpty(cells)){
			Map<String,String> one = params.get(0);
			List<String> titles = new ArrayList<String>();
			int t = 0;
			HSSFRow rowTitle = null;
			for(String title : one.keySet()){
				if(rowNum == 0){
					if(t == 0){
						rowTitle = sheet.createRow(rowNum);
					}
					rowTitle.createCell(t).setCellValue(title);
				} 
				titles.add(title);
				t++;
			}
			
			// The final row number is not returned, so a batching caller must compute the next
			// start itself. Example: a first call at 0 with 3 records writes the title at row 0
			// and data at rows 1 to 3, so the next call must pass 4.
			if(rowNum == 0){
				rowNum++;
			}
			
			for(int i = 0; i < infoSize; i++){
				Map<String, Object> map = params.get(i);
				int cellNum = 0;
				HSSFRow row = sheet.createRow(rowNum);
				for(String title : titles ){
					String valStr = StrUtil.doNull(String.valueOf(map.get(title)),"");
					row.createCell(cellNum).setCellValue(valStr);
					cellNum++;
				}
				rowNum++;
			}
		}else{
			// Each element of cells describes one column: "title" is the header text, "attrName"
			// is a map holding the source tableName and attrName, and the optional "data_dict"
			// maps stored values to display text.
			if(rowNum == 0){
				HSSFRow rowTitle = sheet.createRow(rowNum);
				int t = 0;
				for(Map<String, Object> mt : cells){
					rowTitle.createCell(t).setCellValue(String.valueOf(mt.get("title")));
					t++;
				}
				rowNum++;
			}
			
			for(int i = 0; i < infoSize; i++){
				Map<String, Object> map = params.get(i);
				int cellNum = 0;
				HSSFRow row = sheet.createRow(rowNum);
				for(Map<String, Object> mt : cells){
					Map<String,String> conf = (Map<String, String>) mt.get("attrName");
					String tableName = conf.get("tableName");
					Object val = null;
					// When the record has an entry under tableName, that entry is a nested map and
					// the attribute is read from it; otherwise it is read from the record's top
					// level. Example: with tableName "user" and attrName "age", both
					// {"user":{"age":30}} and {"age":30} give 30.
					if(map.containsKey(tableName)){
						Map<String,Object> info = (Map<String, Object>) map.get(tableName);
						val = info.get(conf.get("attrName"));
					}else{
						val = map.get(conf.get("attrName"));
					}
					
					// A present value is turned into a String for the dictionary lookup and is then
					// written as text; a missing one stays null.
					if(mt.containsKey("data_dict") && val != null){
						val = getValue(String.valueOf(val), (Map<String, String>) mt.get("data_dict"));
					}
					
					if(val != null){
						// Only Double, Float and Integer become numeric cells; Long, BigDecimal,
						// any other type and every dictionary-mapped value are written as text.
						if(val instanceof Double || val instanceof Float || val instanceof Integer ){
							row.createCell(cellNum).setCellValue( Double.valueOf( String.valueOf(val) ) );  
						}else{
							row.createCell(cellNum).setCellValue( String.valueOf(val) );
						}
					}
					// cellNum advances even when a null value created no cell, keeping later
					// columns under their titles.
					cellNum++;
				}
				rowNum++;
			}
		}
	}
	
	
	/**
	 * 构建Excel行集合 2007版Excel构建
	 * @param workbook 工作薄
	 * @param sheetName 工作表名称
	 * @param cells 行集合
	 * @param params 参数集合
	 * @param rowNum 行号
	 * @throws Exception
	 */
	public static void doInvokeForXlsx(SXSSFWorkbook workbook,String sheetName,List<Map> cells,List<Map> params,int rowNum) throws Exception{
		int infoSize = params.size();
		SXSSFSheet  sheet = null;
		// A duplicate sheetName again reuses the existing sheet, but rows already flushed out of
		// the SXSSF window cannot be created again, so each batch's rowNum must lie past every
		// earlier row.
		try {
			sheet = workbook.createSheet(sheetName);
		} catch (Exception e) {
			sheet = workbook.getSheet(sheetName);
		}
		
		if(StrUtil.isEmpty(cells)){
			Map<String,String> one = params.get(0);
			List<String> titles = new ArrayList<String>();
			int t = 0;
			SXSSFRow rowTitle = null;
			for(String title : one.keySet()){
				if(rowNum == 0){
					if(t == 0){
						rowTitle = sheet.createRow(rowNum);
					}
					rowTitle.createCell(t).setCellValue(title);
				} 
				titles.add(title);
				t++;
			}
			
			if(rowNum == 0){
				rowNum++;
			}
			
			for(int i = 0; i < infoSize; i++){
				Map<String, Object> map = params.get(i);
				int cellNum = 0;
				SXSSFRow row = sheet.createRow(rowNum);
				for(String title : titles ){
					String valStr = StrUtil.doNull(String.valueOf(map.get(title)),"");
					row.createCell(cellNum).setCellValue(valStr);
					cellNum++;
				}
				rowNum++;
			}
		}else{
			if(rowNum == 0){
				SXSSFRow rowTitle = sheet.createRow(rowNum);
				int t = 0;
				for(Map<String, Object> mt : cells){
					rowTitle.createCell(t).setCellValue(String.valueOf(mt.get("title")));
					t++;
				}
				rowNum++;
			}
			
			for(int i = 0; i < infoSize; i++){
				Map<String, Object> map = params.get(i);
				int cellNum = 0;
				SXSSFRow row = sheet.createRow(rowNum);
				for(Map<String, Object> mt : cells){
					Map<String,String> conf = (Map<String, String>) mt.get("attrName");
					String tableName = conf.get("tableName");
					Object val = null;
					if(map.containsKey(tableName)){
						Map<String,Object> info = (Map<String, Object>) map.get(tableName);
						val = info.get(conf.get("attrName"));
					}else{
						val = map.get(conf.get("attrName"));
					}
					
					if(mt.containsKey("data_dict") && val != null){
						val = getValue(String.valueOf(val), (Map<String, String>) mt.get("data_dict"));
					}
					
					if(val != null){
						if(val instanceof Double || val instanceof Float || val instanceof Integer ){
							row.createCell(cellNum).setCellValue( Double.valueOf( String.valueOf(val) ) );  
						}else{
							row.createCell(cellNum).setCellValue( String.valueOf(val) );
						}
					}
					cellNum++;
				}
				rowNum++;
			}
		}
	}
	
	
	/**
	 * 写入文件
	 * @param workbook
	 * @param outFilePath
	 * @param outFileName
	 */
	public static void writeXlsx(Workbook workbook,String outFilePath,String outFileName){
		//判断文件是否存在，若存在则删除重新生成
		File file = new File(outFilePath+"/"+outFileName);
		if(file.exists()){
			file.delete();
		}
		
		FileOutputStream out = null;
		//定义输出流
		try {
			out = new FileOutputStream(outFilePath+"/"+outFileName);
			workbook.write(out);
		} catch (Exception e) {
			// Write failures are only printed to standard error; the caller gets no return value
			// or exception to tell that the file was not written.
			e.printStackTrace();
		}finally{
			IOUtils.closeQuietly(out);
			// dispose deletes the SXSSF temporary files even when writing failed, so the workbook
			// cannot be written again afterwards.
			if(workbook instanceof SXSSFWorkbook){
				((SXSSFWorkbook) workbook).dispose();
			}
		}
	}
	
	/**
	 * 写入文件
	 * @param workbook
	 * @param outFilePath
	 * @param outFileName
	 */
	public static void writeXls(HSSFWorkbook workbook,String outFilePath,String outFileName){
		//判断文件是否存在，若存在则删除重新生成
		File file = new File(outFilePath+"/"+outFileName);
		if(file.exists()){
			file.delete();
		}
		
		FileOutputStream out = null;
		//定义输出流
		try {
			out = new FileOutputStream(outFilePath+"/"+outFileName);
			workbook.write(out);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			IOUtils.closeQuietly(out);
		}
	}
	
	/**
	 * Returns the dictionary label for a stored value, or the value itself when the dictionary is
	 * null, empty or lacks that key. Example: with {"1":"Enabled"}, "1" gives "Enabled" and "2"
	 * gives "2".
	 */
	private static String getValue(String dataVal,Map<String, String> dicts) {
		if (null != dicts && !dicts.isEmpty()) {
			if (dicts.containsKey(dataVal)) {
				return dicts.get(dataVal);
			}
		}
		return dataVal;
	}

}
