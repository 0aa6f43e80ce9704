/*
 * Builds an .xls sheet that is itself a FreeMarker template for later exports. Row 0 holds styled
 * titles after a sequence column, row 1 opens a <#list>, row 2 holds one ${obj.key!''} expression
 * per column, and row 3 closes the list. Columns arrive as JSON objects with key and value
 * entries, and main shows the expected JSON shape.
 */
package com.norvevo.excp.core.impl.exp.utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 生产模版格式
 */
public class ExcelExpTemplateUtil {
	
	
	/**
	 * 
	 * @param objName   表对应的名称
	 * @param dataList  表对应的列
	 * @param out         输出文件流
	 */
    public void exportExcel(String objName,List<JSONObject> dataList,OutputStream out) {  
		
    	// size is the number of data columns. With the sequence in column 0, the sheet spans
    	// columns 0..size; for example, 4 columns span A..E, and size is the last index of the
    	// merged ranges.
    	int size = dataList.size();
    	
        HSSFWorkbook workbook = new HSSFWorkbook();  
        // 生成一个表格  
        HSSFSheet sheet = workbook.createSheet(objName);  
        // 设置表格默认宽度为30个字符  
        sheet.setDefaultColumnWidth(30); 
        
        //输出表名行
        CellRangeAddress startRange=new CellRangeAddress(1,1,0,size);
        
        //输出结束行
        CellRangeAddress endRange=new CellRangeAddress(3,3,0,size);
        
        // Rows 1 and 3 are merged across all columns, so each list directive sits in one wide
        // cell.
        sheet.addMergedRegion(startRange);
        sheet.addMergedRegion(endRange);
        
      
    	//生成标题行
        HSSFCellStyle style = workbook.createCellStyle();  
		// 设置这些样式
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		style.setFillForegroundColor(IndexedColors.SKY_BLUE.index);
		
		// 生成一个字体
		HSSFFont font = workbook.createFont();
		font.setBold(true);
		font.setColor(IndexedColors.WHITE.index);
		// 把字体应用到当前的样式
		style.setFont(font);
		
    	
    	//开始行
        HSSFRow row = sheet.createRow(0);  

        HSSFCell cell = row.createCell(0);  
		cell.setCellStyle(style);
        cell.setCellValue("序号");
        
      //列表开始行
        HSSFRow row1 = sheet.createRow(1);  
        HSSFCell cell1 = row1.createCell(0);  
        
        // objName is used both as the sheet name and as the list variable that the data model has
        // to supply when the template is filled.
        cell1.setCellValue("<#list "+objName+" as obj>");
        
        
      //列表数据行
        HSSFRow row2 = sheet.createRow(2);  
        HSSFCell cell2 = row2.createCell(0);  
        
        // obj_index is zero-based, so +1 numbers the rows 1, 2, 3 and so on.
        cell2.setCellValue("${obj_index+1}");
        
       
        //生成表头和数据列
        for(int i = 0; i < size; i++) {
        	
        	// Entry i fills column i+1 in both title row 0 and expression row 2; column 0 is kept
        	// for the sequence.
        	JSONObject columnMap = dataList.get(i);

        	String columnStr = (String) columnMap.get("key");//变量
        	
        	String titleStr = (String) columnMap.get("value"); //变量名称
        	
        	//列信息存放位置
        	HSSFCell dataCell = row2.createCell(i+1);  
        	HSSFCell titleCell = row.createCell(i+1);  
        	
    		titleCell.setCellStyle(style);
    		
    		//设置列的值
        	dataCell.setCellValue("${obj." + columnStr+"!''}");
        	
        	titleCell.setCellValue(titleStr);
        	
        	
        }
 
      //列表结束行
        HSSFRow row3 = sheet.createRow(3);  
        HSSFCell cell3 = row3.createCell(0);  
        
   
        cell3.setCellValue("</#list>");
        
        try {  
            // The stream is not closed here; the caller owns it, as main shows by closing out
            // after each call.
            workbook.write(out);  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
    }  

	
	public static void main(String[] args) {

		try {
			ExcelExpTemplateUtil expTemplateUtil = new ExcelExpTemplateUtil();
			
			 String str = "[{\"objName\":\"元器件表\",\"objColumns\":[{\"key\":\"testInformation\",\"value\":\"试验信息\"},{\"key\":\"compContent\",\"value\":\"元器件内容\"},{\"key\":\"createTime\",\"value\":\"创建时间\"},{\"key\":\"radiationResistanceIndex\",\"value\":\"抗辐照指标\"}]}]";
			
			JSONArray jsonArrays= JSONArray.fromObject(str);
			
			Map<String, Object> map = new HashMap();
			
			// Each array element maps its objName to its objColumns array; a repeated objName
			// keeps only the last columns.
			for (int i = 0; i < jsonArrays.size(); i++) {
				
				JSONObject jsonObject = (JSONObject) jsonArrays.get(i);
				
				JSONArray jsonColumnsArray = (JSONArray) jsonObject.get("objColumns");
				
				String objName = (String) jsonObject.get("objName");
				
				map.put(objName, jsonColumnsArray);
			}
			
			for (String key : map.keySet()) {
				
		        OutputStream out = new FileOutputStream(
						"E://"+"aa"+".xls");
				 // json-lib's JSONArray implements List, so the unchecked cast compiles and each
				 // element is read as a JSONObject.
				 expTemplateUtil.exportExcel(key,(List<JSONObject>) map.get(key), out);
				 out.close();
		       }

			
			System.out.println("excel导出成功！");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
