package com.norvevo.excp.core.impl.helper;

import java.util.Map;

import net.sf.jxls.transformer.XLSTransformer;

/**
 * 按模版生成报表
 */
public class ReportEnginer {

	/**
	 * 用数据填充模版，生成新文件
	 * 
	 * @param templatePath 模版路径
	 * @param beans 模版数据
	 * @param destPath 生成文件路径
	 * @throws Exception
	 */
	public void excute(String templatePath, Map<String, Object> beans, String destPath) throws Exception {
		new XLSTransformer().transformXLS(templatePath, beans, destPath);
	}
}
