package com.norvevo.excp;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;

/**
 * 自定义导入数据扩展类
 */
public interface ExcelImportExpand {
	/**
	 * 自定义解析一行数据
	 * @param row Excel行对象
	 * @param titles 列标题集合
	 * @param startCell 初始列
	 * @return 自定义返回结果集
	 */
	Map<String,Object> doInvoke(Row row,List<String> titles,int startCell);

	/**
	 * 自定义解析一行数据，结果写入values
	 * @param row Excel行对象
	 * @param titles 列标题集合
	 * @param values 最终结果集
	 * @param startCell 初始列
	 */
	void doInvoke(Row row,List<String> titles,Map<String,String> values,int startCell);
}
