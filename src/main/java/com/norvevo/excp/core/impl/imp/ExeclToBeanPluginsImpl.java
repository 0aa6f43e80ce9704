/*
 * Reads an Excel sheet with jxl and turns each data row into a bean or a HashMap, whose properties
 * come from a RuturnConfig. Callers go through execute: first validateExcelFormat stores the file,
 * config and value map, finds the title row and checks that every configured title is present;
 * then getModelList reads the rows once and caches them. Rows are matched to properties by title
 * or, with isUseColumn, by 1-based column number. Cell errors are gathered into flag and message
 * properties, and fixed properties are filled from the value map or defaults.
 */
package com.norvevo.excp.core.impl.imp;

import com.norvevo.excp.ConfigConstant;
import com.norvevo.excp.RuturnConfig;
import com.norvevo.excp.RuturnPropertyParam;
import com.norvevo.excp.core.manager.plugins.Execlplugins;
import com.norvevo.tools.StrUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Excel转换成bean的插件
 * 
 */
public class ExeclToBeanPluginsImpl implements Execlplugins {

	private File excelFile = null; // Excel文件

	private RuturnConfig excelConfig = null; // Excel 配置文件

	private Map<String, Object> valueMap = null; // 用户传递的数据

	private List<RuturnPropertyParam> fixityList = null; // 固定列属性

	/**
	 * Filled by the first getModelList call; set to null when reading throws, so callers get null
	 * instead of a partial list.
	 */
	private List<Object> modelList = new ArrayList(); // 数据集合

	private List<String> messageList = null;
	
	private boolean isUseColumn = false; // 是否按列序号读取

	/**
	 * Makes the sheet get parsed only once per instance; later calls return the same list.
	 */
	private boolean isRead = false;

	/**
	 * Set by getExcelTitle during validation; the title reader starts one row below it, so
	 * validation has to run first.
	 */
	private int startTitleRow = 0; // 标题行

	private int intSheet = 0; // 工作表序号

	private String strSheet = null; // 工作表名称

	/**
	 * Cleaned titles from validateExcelFormat, one per sheet column; the title reader finds each
	 * column's property through this list.
	 */
	private List<String> excelTitleList = new ArrayList<String>();

	/**
	 * flag, strMessage and columnFlag are scratch state shared with writeCellValue; they are reset
	 * for each row or cell.
	 */
	private boolean flag = false; // 当前行是否有错误

	private String strMessage = ""; // 当前行错误信息

	private boolean columnFlag = false; // 当前列是否有错误

	
	
	/**
	 * 执行操作
	 */
	@Override
	public Object execute(Map<String, Object> params) {

		// A missing methodName becomes the string "null", which matches no branch and returns
		// null.
		String key = String.valueOf(params.get("methodName"));

		if ("validateExcelFormat".equals(key)) {

			excelFile = (File) params.get("excelFile");

			excelConfig = (RuturnConfig) params.get("modelName");

			valueMap = (Map<String, Object>) params.get("valueMap");

			// An absent value map becomes an empty one, since createAttr and textToValue read it
			// without null checks.
			if (null == valueMap) {
				valueMap = new HashMap<String, Object>();
			}

			return validateExcelFormat();

		} else if ("getModelList".equals(key)) {

			return getModelList();

		}

		return null;
	}

	/* 验证Excel标题与Model属性的合法性 */
	public boolean validateExcelFormat() {
		boolean boolResult = true;
		// 1、去掉不合理的Excel标题
		List<String> titleList = getExcelTitle();
		List<String> tempList = new ArrayList<String>();
		for (int i = 0; i < titleList.size(); i++) {
			// When StrUtil.isNull reports the validated title empty, "--" is stored, so tempList
			// keeps one entry per column and indexes stay aligned.
			String temp = ConfigConstant.columnValidate(tempList,
					titleList.get(i));
			if (StrUtil.isNull(temp)) {
				temp = "--";
			}
			tempList.add(temp);
		}

		// 2、判断Excel中的列跟model中是否一一对应
		messageList = new ArrayList<String>();
		Map<String, RuturnPropertyParam> pmap = excelConfig.getPropertyMap();

		Iterator<String> it = pmap.keySet().iterator();

		while (it.hasNext()) {

			String title = it.next();

			// Every configured property name, fixed ones included, has to appear among the titles;
			// each missing one adds a message and makes the result false.
			if (!tempList.contains(title)) {
				boolResult = false;
				messageList.add("Excel中不存在 " + title + " 列！");
			}
		}
		// 复制用于以后错误信息写Excel文件。
		setExcelTitleList(tempList);
		return boolResult;
	}

	public List getModelList() {

		return getExcelToList(0);

	}

	/**
	 * 转换为List
	 * 
	 * @param intFlag
	 *            0：返回数据集合 其他：返回空集合
	 */
	private List getExcelToList(int intFlag) {
		if (!isRead) {
			isRead = true;
			getExcelToModelList();
		}
		if (intFlag == 0) {
			return modelList;
		} else {
			return new ArrayList();
		}
	}

	/**
	 * 转换为List
	 */
	private void getExcelToModelList() {
		if (isUseColumn) {
			getExcelToModelListByColumn();
		} else {
			getExcelToModelListByTitle();
		}
	}

	private void getExcelToModelListByColumn() {
		setFixity();
		try {
			Workbook book = Workbook.getWorkbook(excelFile);

			Sheet sheet = null;
			if (StringUtils.isNotBlank(strSheet)) {
				sheet = book.getSheet(strSheet);
			} else {
				sheet = book.getSheet(intSheet);
			}

			// The column reader takes titles from row 0 and data from row 1 on, regardless of
			// startTitleRow.
			for (int i = 1; i < sheet.getRows(); i++) {
				Object obj = newModel(excelConfig.getClassName());
				flag = false;
				strMessage = "";
				for (int j = 0; j < sheet.getColumns(); j++) {

					String excelTitleName = sheet.getCell(j, 0).getContents()
							.trim();

					String value = sheet.getCell(j, i).getContents().trim();

					// Columns are looked up by 1-based position as text: column A (j=0) uses "1".
					String keycolumn = String.valueOf(j + 1);
					RuturnPropertyParam propertyBean = excelConfig
							.getColumnMap().get(keycolumn);

					columnFlag = false;
					if (propertyBean != null) {
						boolean nullFlag = true;

						// A required field (isNull "N") left empty marks the row in error;
						// textToValue then falls back to the default.
						if (propertyBean.getIsNull().equals("N")
								&& value.length() < 1) {
							nullFlag = false;
							flag = true;
							strMessage = strMessage + ";列：" + excelTitleName
									+ "-为空！";
						}
						if (nullFlag && value.length() > 0) {
							Cell strCell = sheet.getCell(j, i);
							String msg = "列：" + excelTitleName;
							value = writeCellValue(propertyBean, value, strCell, msg);

						}
						// columnFlag is true when writeCellValue rejected this cell, and then the
						// value is not written.
						textToValue(propertyBean, value, columnFlag, obj);

					}
				}
				// methodType true sets both the flag and message properties without checking that
				// the config names them.
				errorOrMessage(flag, obj, strMessage, true);
				createAttr(obj);
				modelList.add(obj);
			}
			book.close();
		} catch (Exception e) {
			e.printStackTrace();
			// 读取失败时不返回部分数据
			modelList = null;
		}
	}

	private void errorOrMessage(boolean flag, Object obj, String strMessage,
			boolean methodType) {
		// Error state goes into the properties named by the "name" entries of the flag and message
		// maps: "1" and the joined messages on error, otherwise "0" and an empty string.
		if (flag) {
			String propertyFlag = excelConfig.getFlagMap().get("name");
			String propertyMessage = excelConfig.getMessageMap().get(
					"name");
			if (methodType) {
				setPropertyValue(obj, propertyFlag, "1");
				setPropertyValue(obj, propertyMessage, strMessage);
			} else {
				if (StringUtils.isNotBlank(propertyFlag)) {
					setPropertyValue(obj, propertyFlag, "1");
				}
				if (StringUtils.isNotBlank(propertyMessage)) {
					setPropertyValue(obj, propertyMessage, strMessage);
				}
			}
		} else {
			String propertyFlag = excelConfig.getFlagMap().get("name");
			String propertyMessage = excelConfig.getMessageMap().get(
					"name");
			if (methodType) {
				setPropertyValue(obj, propertyFlag, "0");
				setPropertyValue(obj, propertyMessage, "");
			} else {
				if (StringUtils.isNotBlank(propertyFlag)) {
					setPropertyValue(obj, propertyFlag, "0");
				}
				if (StringUtils.isNotBlank(propertyMessage)) {
					setPropertyValue(obj, propertyMessage, "");
				}
			}
		}
	}

	private void createAttr(Object obj) {
		Iterator<RuturnPropertyParam> it = fixityList.iterator();
		while (it.hasNext()) {
			RuturnPropertyParam propertyBean = it.next();
			// Fixed properties take the caller's value under the property name, or the configured
			// default when that is missing or empty.
			Object value = valueMap.get(propertyBean.getName());
			if (value == null || value.toString().length() < 1) {
				value = propertyBean.getDefaultValue();
			}
			setPropertyValue(obj, propertyBean.getName(), value);
		}
	}

	/**
	 * 是否采用 EXCEL 列来获取属性Name 如："1" A 列 ："2" B 列 ："3" C 列
	 * 
	 * @return the isUseColumn
	 */
	public boolean isUseColumn() {
		return isUseColumn;
	}

	/**
	 * 是否采用 EXCEL 列来获取属性Name 如："1" A 列 ："2" B 列 ："3" C 列
	 * 
	 * @param isUseColumn
	 *            the isUseColumn to set
	 */
	public void setUseColumn(boolean isUseColumn) {
		this.isUseColumn = isUseColumn;
	}

	private int getColumnByValue(Cell[] rowCell) {
		// Counts the non-blank cells of a row; for example, 5 cells with 2 blank give 3.
		int column = rowCell.length;
		int intResult = column;
		for (int i = 0; i < column; i++) {
			String str = rowCell[i].getContents();
			if (StringUtils.isBlank(str)) {
				intResult--;
			}
		}
		return intResult;
	}

	private List<String> getExcelTitle() {
		setFixity();
		List<String> titleList = new ArrayList<String>();
		try {
			Workbook book = Workbook.getWorkbook(excelFile);

			Sheet sheet = null;
			if (StringUtils.isNotBlank(strSheet)) {
				sheet = book.getSheet(strSheet);
			} else {
				sheet = book.getSheet(intSheet);
			}

			// 找出标题行
			for (int i = 0; i < sheet.getRows(); i++) {
				int intcount = getColumnByValue(sheet.getRow(i));

				// A row counts as the title row once its non-blank cells are at least the number
				// of non-fixed properties; for example, 6 properties with 2 fixed need 4 filled
				// cells. If no row qualifies, startTitleRow keeps its earlier value.
				int intNotNullColumn = excelConfig.getPropertyMap().size()
						- fixityList.size(); // 含"YES的列不为标题列"

				if (intNotNullColumn <= intcount) { // 非空单元格数不少于非固定属性数，即为标题行
					this.startTitleRow = i;
					break;
				}
			}
			// 得到标题列
			for (int j = 0; j < sheet.getColumns(); j++) {
				String title = sheet.getCell(j, startTitleRow).getContents()
						.trim();
				if (StrUtil.isNull(title)) {
					title = "--";
				}
				titleList.add(title);
			}
			book.close();
			return titleList;
		} catch (Exception e) {
			// On a read failure, whatever titles were gathered, possibly none, are returned and
			// validated as they are.
			e.printStackTrace();
		}
		return titleList;
	}

	private void setFixity() {
		List<RuturnPropertyParam> fixityList = new ArrayList<RuturnPropertyParam>();
		Map<String, RuturnPropertyParam> pmap = excelConfig.getPropertyMap();

		Iterator<RuturnPropertyParam> it = pmap.values().iterator();

		while (it.hasNext()) {
			RuturnPropertyParam propertyBean = it.next();
			// Fixity YES is matched ignoring case and surrounding spaces; these properties are set
			// on every row by createAttr.
			if (propertyBean.getFixity().toUpperCase().trim().equals("YES")) {
				fixityList.add(propertyBean);
			}
		}
		this.fixityList = fixityList;
	}

	private void getExcelToModelListByTitle() {
		try {
			Workbook book = Workbook.getWorkbook(excelFile);

			Sheet sheet = null;
			if (StringUtils.isNotBlank(strSheet)) {
				sheet = book.getSheet(strSheet);
			} else {
				sheet = book.getSheet(intSheet);
			}

			int intContinueCount = 0;
			int contFlag = 10;
			// Blank rows are skipped, and a non-blank row resets the counter; the 11th blank row
			// in a row stops the reading.
			for (int i = startTitleRow + 1; i < sheet.getRows(); i++) {
				int intcount = getColumnByValue(sheet.getRow(i));
				if (intcount < 1) {
					if (++intContinueCount >= (contFlag + 1)) {
						break;
					}
					continue;
				} else {
					intContinueCount = 0;
				}
				Object obj = newModel(excelConfig.getClassName());
				flag = false;
				strMessage = "";

				for (int j = 0; j < sheet.getColumns(); j++) {
					// excelTitleList needs an entry for every sheet column, which holds when it
					// came from this same sheet during validation.
					String excelTitleName = excelTitleList.get(j);
					String value = sheet.getCell(j, i).getContents().trim();

					RuturnPropertyParam propertyBean = excelConfig
							.getPropertyMap().get(excelTitleName);

					columnFlag = false;
					if (propertyBean != null) {
						boolean nullFlag = true;

						if (propertyBean.getIsNull().equals("N")
								&& value.length() < 1) {
							nullFlag = false;
							flag = true;
							// Positions are reported as Cell[row][column] with 0-based indexes,
							// for example Cell[5][2].
							strMessage = strMessage + "Cell[" + i + "][" + j
									+ "]:" + excelTitleName + "-为空！";
						}
						if (nullFlag && value.length() > 0) {
							Cell strCell = sheet.getCell(j, i);
							String msg = "Cell[" + i + "][" + j + "]:"
									+ excelTitleName;
							value = writeCellValue(propertyBean, value, strCell, msg);
						}
						textToValue(propertyBean, value, columnFlag, obj);
					}
				}
				errorOrMessage(flag, obj, strMessage, false);
				createAttr(obj);
				modelList.add(obj);
			}
			book.close();
		} catch (Exception e) {
			e.printStackTrace();
			// 读取失败时不返回部分数据
			modelList = null;
		}
	}

	private String writeCellValue(RuturnPropertyParam propertyBean, String value,
			Cell strCell, String msg) {
		// 判断属性长度和日期格式是否符合要求，错误记入当前行的flag、strMessage和columnFlag
		int intLength = 0;
		// maxLength counts only when it is a valid number; longer values are cut without an error,
		// for example to the first 10 characters for 10.
		if (StringUtils.isNotBlank(propertyBean.getMaxLength())
				&& ConfigConstant.isValidNumber(propertyBean.getMaxLength())) {
			intLength = Integer.parseInt(propertyBean.getMaxLength());
		}
		if (intLength > 0 && value.length() > intLength) {
			value = value.substring(0, intLength);
		}

		// A dataType containing Date may carry a pattern after a space, as in "Date yyyy-MM-dd".
		// Only cells that jxl types as DATE are accepted, and text dates count as errors.
		if (propertyBean.getDataType().indexOf("Date") > -1) {
			String[] strTemp = propertyBean.getDataType().split(" ");
			String pattern = "";
			if (strTemp.length > 1) {
				pattern = strTemp[1];
			}

			if (strCell.getType() == CellType.DATE) {
				DateCell dateCell = (DateCell) strCell;
				Date date = dateCell.getDate();
				value = ConfigConstant.getFormatDate(date, pattern);
			} else {
				value = null;
			}
			if (value == null) {
				flag = true;
				columnFlag = true;
				strMessage = strMessage + msg + "-日期格式不正确！";
			}
		}

		// Integer is matched by exact name; a non-numeric value is flagged but still returned.
		if (propertyBean.getDataType().equals("Integer")) {
			if (!ConfigConstant.isValidNumber(value)) {
				flag = true;
				columnFlag = true;
				strMessage = strMessage + msg + "-不是数字！";
			}
		}
		return value;
	}

	private void textToValue(RuturnPropertyParam propertyBean, String value,
			boolean columnFlag, Object obj) {
		// A code table name longer than one character turns the cell text into a lookup in
		// valueMap under name plus value, so table "sex" with cell "1" looks up "sex1". A missing
		// entry gives an empty value and then the default.
		if (propertyBean.getCodeTableName().length() > 1) {
			String valueKey = propertyBean.getCodeTableName().trim() + value;
			Object codeValue = valueMap.get(valueKey);
			if (codeValue == null) {
				value = "";
			} else {
				value = codeValue.toString();
			}

		}

		if (value == null || value.length() < 1) {
			value = propertyBean.getDefaultValue();

		}

		if (!columnFlag) {
			setPropertyValue(obj, propertyBean.getName(), value);
		}
	}

	private void setPropertyValue(Object obj, String property, Object value) {
		// Map models get plain puts; other models go through Spring's BeanWrapper, which converts
		// the value to the property's type.
		if (obj instanceof Map) {
			((Map) obj).put(property, value);
		} else {
			BeanWrapper bw = new BeanWrapperImpl(obj);
			bw.setPropertyValue(property, value);
		}
	}

	private Object newModel(String className) {
		Object obj = null;
		try {
			// Other classes are created through a no-argument constructor; on failure the
			// exception is printed and null is returned.
			if ("java.util.Map".equalsIgnoreCase(className)) {
				obj = new HashMap();
			} else {
				obj = Class.forName(className).newInstance();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return obj;
	}

	private void setExcelTitleList(List<String> excelTitleList) {
		this.excelTitleList = excelTitleList;
	}

}
