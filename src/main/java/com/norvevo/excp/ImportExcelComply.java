/*
 * Turns the rows of an .xls or .xlsx stream into maps keyed by column title. The first row present
 * at or after the starting row becomes the title row, each header is renamed through titleMap, and
 * later cells are filed under the title in the same relative column. Results come back as one map
 * per row or merged into a single map. An extension class named by expandBean can take over
 * parsing of data rows. The fields totalRows and errorMessage are written by every parse and never
 * reset, so counts from several calls on one instance add up.
 */
package com.norvevo.excp;

import com.norvevo.exception.BusinessException;
import com.norvevo.tools.StrUtil;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportExcelComply {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	// 2003- 版本的excel  
    private final static String excel2003L =".xls";    
    //2007+ 版本的excel  
    private final static String excel2007U =".xlsx"; 
    
	/** 总行数 */
	protected int totalRows = -1;
	/** 错误信息接收器 */
	protected String errorMessage;

	/**
	 * 批量操作解析公共方法
	 * @param in 文件输入流
	 * @param fileName 文件名称 (.xls 或 .xlsx)
	 * @param titles 标题行集合
	 * @return 解析出的数据集合，出错时返回已解析的部分，错误信息见 getErrorMessage
	 */
	public List customAnalyzeByExcel(InputStream in,String fileName, Map<String, String> titles) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			//判断文件的命名类型后对象进行赋值
			Workbook work = this.getWorkbook(in, fileName);
			if (null == work) {
				throw new Exception("创建Excel工作薄为空！");
			}
			
			Sheet sheet = work.getSheetAt(0);
			if(sheet != null){
				list.addAll(buildExcelDatas(sheet,titles,-1,-1,""));
			}
		} catch (Exception e) {
			this.errorMessage = e.getMessage();
			this.logger.error("解析Excel出错：", e);
		}finally{
			// The stream is closed here whatever the outcome, so the caller cannot reuse it.
			IOUtils.closeQuietly(in);
		}

		return list;
	}
	
	/**
	 * 批量操作解析公共方法，可通过自定义扩展类解析，结果写入Map中
	 * @param in 文件输入流
	 * @param fileName 文件名称 (.xls 或 .xlsx)
	 * @param titles 标题行集合
	 * @param expandBean 自定义扩展类完整路径，可为空
	 * @return 返回标题与EXCEL数据的对应map, 键: 表标题 ，值：解析值
	 */
	public Map<String,String> customAnalyzeByExcel(InputStream in,String fileName, Map<String, String> titles,String expandBean) {
		Map<String, String> data = new HashMap<String,String>();
		
		try {
			//判断文件的命名类型后对象进行赋值
			Workbook work = this.getWorkbook(in,fileName);
			if (null == work) {
				throw new Exception("创建Excel工作薄为空！");
			}
			
			Sheet sheet = work.getSheetAt(0);
			if(sheet != null){
				// All data rows are merged into one map here. A BusinessException from loading
				// expandBean is caught below and leaves the empty map as the result.
				data = buildExcelMapData(sheet,titles, -1, -1,expandBean);
			}
		} catch (Exception e) {
			this.errorMessage = e.getMessage();
			this.logger.error("解析Excel出错：", e);
		}finally{
			IOUtils.closeQuietly(in);
		}

		return data;
	}
	
	/**
	 * 解析前sheetNum个工作表的数据
	 * @param in 文件对象
	 * @param fileName 文件名称
	 * @param sheetNum 工作表个数
	 * @param titleMap 标题集合
	 * @return
	 */
	public List<Map<String, String>> getBankListByExcel(InputStream in,String fileName,int sheetNum,Map<String, String> titleMap) throws Exception {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		//判断文件的命名类型后对象进行赋值
		Workbook work = this.getWorkbook(in, fileName);
		if (null == work) {
			throw new Exception("创建Excel工作薄为空！");
		}
		
		// sheetNum must not exceed the workbook's sheet count, since getSheetAt rejects an
		// out-of-range index. Failures propagate to the caller here, and errorMessage ends up
		// holding only the last sheet's row errors.
		for(int i = 0;i<sheetNum;i++){
			Sheet sheet = work.getSheetAt(i);
			if(sheet != null){
				list.addAll(buildExcelDatas(sheet,titleMap,-1,-1,""));
			}
		}
		in.close();

		return list;
	}

	/**
	 * 根据文件后缀，自适应上传文件的版本
	 *
	 * @param inStr,fileName
	 * @return 返回工作薄对象
	 * @throws Exception
	 */
	protected Workbook getWorkbook(InputStream inStr, String fileName) throws Exception {
		Workbook wb = null;
		// The extension is compared case-sensitively, so "a.XLS" is rejected. A name with no dot
		// makes lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
		String fileType = fileName.substring(fileName.lastIndexOf("."));
		if (excel2003L.equals(fileType)) {
			wb = new HSSFWorkbook(inStr);  //2003-
		} else if (excel2007U.equals(fileType)) {
			wb = new XSSFWorkbook(inStr);  //2007+
		} else {
			throw new Exception("解析的文件格式有误！");
		}
		return wb;
	}

	/**
	 * 获取Excel单元格的值
	 *
	 * @param cell
	 * @return
	 */
    public static Object getCellValue(Cell cell) {
    	// Always returns a String despite the Object return type; a null cell gives the empty
    	// string.
    	String cellValue = "";
    	if(cell == null){
    		return cellValue;
    	}
        switch (cell.getCellType()) { 
	        case Cell.CELL_TYPE_NUMERIC: //数值型 
	            if (HSSFDateUtil.isCellDateFormatted(cell)) {
	            	//如果是date类型则 ，获取该cell的date值 
	            	SimpleDateFormat sdf = null;
                    // Date styles with format index 14, 21 or 22 get these patterns; any other date
                    // style keeps its formatted value.
                    if (cell.getCellStyle().getDataFormat() == 14) {
                        sdf = new SimpleDateFormat("yyyy/MM/dd");
                    } else if(cell.getCellStyle().getDataFormat() == 21){ 
                        sdf = new SimpleDateFormat("HH:mm:ss"); 
                    } else if(cell.getCellStyle().getDataFormat() == 22){ 
                        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");  
                    }else {
                        cellValue = new DataFormatter().formatCellValue(cell);
                        break;
                    }
                    Date date = cell.getDateCellValue();
                    cellValue = sdf.format(date);
                    break;
	            }else{ 
		            // A numeric cell that is not a date keeps its formatted value, e.g. "12.50".
	            		DataFormatter dataFormatter = new DataFormatter(); 
	                    cellValue = dataFormatter.formatCellValue(cell); 
	            } 
	            break;
	        case Cell.CELL_TYPE_STRING://字符串型 
	        	cellValue = cell.getStringCellValue();
	            break; 
	        case Cell.CELL_TYPE_FORMULA://公式型 
	        	// Formula cells give their computed result, formatted as the cell shows it.
	        	cellValue = new DataFormatter().formatCellValue(cell, cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator());
	            break; 
	        case Cell.CELL_TYPE_BLANK://空值 
	        	cellValue = "";
	            break; 
	        case Cell.CELL_TYPE_BOOLEAN: //布尔型 
	        	cellValue = String.valueOf(cell.getBooleanCellValue());
	            break; 
	        case Cell.CELL_TYPE_ERROR: //错误 
	        	cellValue = "非法字符";
	            break; 
	        default:
	        	cellValue = String.valueOf(cell);
	            break;
        }
        return cellValue;
    } 

	/**
	 * 返回数据的总行数
	 *
	 */
	public int getTotalRows() {
		return totalRows;
	}

	/**
	 * 返回导入的错误信息
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * 从EXCEL文档的每一行中提取出属性值,用于属性转换
	 *
	 * @param sheet 目标解析对象
	 * @param titleMap 标题对应集合，用于把EXCEL中标题配置到指定表中
	 * @return 转换后的数组
	 */
	protected List buildExcelDatas(Sheet sheet, Map<String, String> titleMap,int startRow,int startCell,String expandBean) {
		List list = new ArrayList();
		List<String> title = new ArrayList<String>();
		StringBuilder errorStr = new StringBuilder();
		Class<?> clazz = null;
		ExcelImportExpand importExpand = null;
		// The extension is instantiated by reflection before any row is read, so it needs a public
		// no-argument constructor and must implement ExcelImportExpand. A failure is thrown out of
		// the method, not recorded per row.
		if(StrUtil.isNotNull(expandBean)){
			try {
				clazz = Class.forName(expandBean);
				importExpand = (ExcelImportExpand) clazz.newInstance();
			} catch (Exception e) {
				throw new BusinessException("加载自定义导入扩展类失败，请检查["+expandBean+"]类是否存在");
			} 
		}
		
		int titleMark = startRow > -1 ? startRow : sheet.getFirstRowNum();
		// titleNum records where titles were actually collected; it differs from titleMark when
		// that row is missing and a later row becomes the title row.
		int titleNum = titleMark;
		// 标题行的起始列，数据列按此对齐到标题
		int titleCell = 0;
		//最后一行的行号（中间的空行在循环中跳过）
		int lastNum = sheet.getLastRowNum();
		for (int j = titleMark; j <= lastNum; j++) {
			try {
				Row row = sheet.getRow(j);
				if (row == null)
					continue;
				Map<String, Object> values = new HashMap<String, Object>();
				if(title.isEmpty() || StrUtil.isNull(expandBean)){
					// getLastCellNum is one past the last cell and -1 for a row without cells, so
					// such a row adds nothing.
					int cellNum = startCell > -1 ? startCell : row.getFirstCellNum(); 
					for (int y = cellNum; y < row.getLastCellNum(); y++) {
						Cell cell = row.getCell(y);
						String value = String.valueOf(getCellValue(cell));
						// A data cell at column y goes under title index y - titleCell. Example:
						// titles in columns B and C give titleCell 1, so a value in C lands under
						// index 1, while values in A or D and columns whose title fails
						// StrUtil.isNotNull are dropped.
						if (titleMark != j && !title.isEmpty()) {
							if(y >= titleCell && y - titleCell < title.size() && StrUtil.isNotNull(title.get(y - titleCell))){
								values.put(title.get(y - titleCell), value);
							}
						} else {
							titleNum = j;
							if(title.isEmpty()){
								titleCell = y;
							}
							// titleMap.get(value) is tried first, with the header text itself as
							// the StrUtil.doNull fallback.
							String tabTitle = StrUtil.doNull(titleMap.get(value),value);
							title.add(tabTitle);
						}
					}
				}else{
					values = importExpand.doInvoke(row, title,startCell);
				}
				
				// Empty rows other than the title row are reported by zero-based sheet index, and
				// parsing continues with the next row.
				if (!values.isEmpty()) {
					list.add(values);
				}else if(titleNum != j){
					errorStr.append("第" + j +"行数据解析为空;");
				}
			} catch (Exception e) {
				errorStr.append("第" + j +"行解析出错("+e.getMessage()+");");
			} finally {
				//读取的行数加1
				this.totalRows++;
			}
		}
		errorMessage = errorStr.toString();
		return list;
	}
	
	

	/**
	 * 从EXCEL文档的每一行中提取出属性值,用于属性转换
	 * @param sheet 目标解析对象
	 * @param titleMap 标题对应集合，用于把EXCEL中标题配置到指定表中
	 * @param startRow 开始行
	 * @param startCell 开始列
	 * @param expandBean 自定义扩展类
	 * @return 转换后的数组
	 */
	protected Map<String, String> buildExcelMapData(Sheet sheet,Map<String, String> titleMap,int startRow,int startCell,String expandBean) {
		Map<String, String> values = new HashMap<String, String>();
		List<String> title = new ArrayList<String>();
		StringBuilder errorStr = new StringBuilder();
		
		Class<?> clazz = null;
		ExcelImportExpand importExpand = null;
		if(StrUtil.isNotNull(expandBean)){
			try {
				clazz = Class.forName(expandBean);
				importExpand = (ExcelImportExpand) clazz.newInstance();
			} catch (Exception e) {
				throw new BusinessException("加载自定义导入扩展类失败，请检查["+expandBean+"]类是否存在");
			} 
		}
		int titleMark = startRow > -1 ? startRow : sheet.getFirstRowNum();
		// 标题行的起始列，数据列按此对齐到标题
		int titleCell = 0;
		//最后一行的行号（中间的空行在循环中跳过）
		int lastNum = sheet.getLastRowNum();
		for (int j = titleMark; j <= lastNum; j++) {
			try {
				Row row = sheet.getRow(j);
				if (row == null)
					continue;
				if(title.isEmpty() || StrUtil.isNull(expandBean)){
					int cellNum = startCell > -1 ? startCell : row.getFirstCellNum(); 
					for (int y = cellNum; y < row.getLastCellNum(); y++) {
						Cell cell = row.getCell(y);
						String value = String.valueOf(getCellValue(cell));
						if (titleMark != j && !title.isEmpty()) {
							if(y >= titleCell && y - titleCell < title.size() && StrUtil.isNotNull(title.get(y - titleCell))){
								String titleKey = title.get(y - titleCell);
								// Values for the same title are joined with "-#-" in row order,
								// while the first value is stored as is. Example: rows "A" then
								// "B" under Name give "A-#-B".
								values.put(titleKey, StrUtil.isNull(values.get(titleKey)) ? value: (values.get(titleKey)+"-#-"+value));
							}
						} else {
							if(title.isEmpty()){
								titleCell = y;
							}
							String tabTitle = StrUtil.doNull(titleMap.get(value),value);
							title.add(tabTitle);
						}
					}
				}else{
					// The extension writes straight into the shared values map, so it can add to
					// or overwrite what earlier rows stored.
					importExpand.doInvoke(row, title,values, startCell);
				}
			} catch (Exception e) {
				errorStr.append("第" + j +"行解析出错("+e.getMessage()+");");
			} finally {
				//读取的行数加1
				this.totalRows++;
			}
		}
		// Unlike buildExcelDatas, empty rows are not reported here; only rows that threw appear.
		errorMessage = errorStr.toString();
		return values;
	}

}
