/*
 * Fills a spreadsheet template through ReportEnginer, writes the result to a file and returns the
 * new file's path. The engine and the template folder are set up lazily in getEnginer, which has
 * to run before tempFile is read.
 */
package com.norvevo.excp.core.impl.exp;

import com.norvevo.excp.ConfigConstant;
import com.norvevo.excp.core.impl.helper.ReportEnginer;
import com.norvevo.excp.core.manager.ExportExecl;
import com.norvevo.excp.core.model.ExportVo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportExeclImpl implements ExportExecl {

	private Logger log = LoggerFactory.getLogger(ExportExeclImpl.class);
	
	private ReportEnginer enginer; //生产报表
	
	
	//模版存放地址
	private String tempFile;

	

	
	@Override
	public Object exportData(ExportVo vo) {
		
		String path = vo.getFilePath();
		
		if(ConfigConstant.isNull(path)){
			// With no path given, output goes to a downloadFile/ folder that takes the place of
			// WEB-INF/classes/ in the class loader path.
			path = ConfigConstant.getClassLoaderPath().replace("WEB-INF/classes/", "downloadFile/");
		}
		
		//创建目录
		ConfigConstant.newCreateFolder(path);	
		
		try {
			
			String newFile = path+vo.getNewFileName();
			// getEnginer() is evaluated before the arguments, so tempFile is already set when
			// tempFile plus the template name is built.
			getEnginer().excute(tempFile + vo.getTemplateName(), vo.getParams(), newFile);
			return newFile;
		} catch (Exception e) {
			log.error("异常", e);
		}
		
		// The new file's path on success; null when it failed (the failure is logged).
		return null;
	}


	/**
	 * Reuses one engine per exporter. The template folder defaults to the class loader path plus
	 * templates/ only while tempFile is empty.
	 */
	private ReportEnginer getEnginer(){
		
		if(null == this.enginer){
			enginer = new ReportEnginer();
		}
		
		if(ConfigConstant.isNull(tempFile)){
			this.tempFile = ConfigConstant.getClassLoaderPath()+ "templates/";
		}
		return enginer;
	}

	

}
