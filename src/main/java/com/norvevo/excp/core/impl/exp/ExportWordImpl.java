/*
 * Renders a FreeMarker template from the classpath /templates folder with the export parameters
 * and writes it as a UTF-8 file. It returns the file's path, or null after logging a failure; a
 * partly written file is closed and deleted.
 */
package com.norvevo.excp.core.impl.exp;

import com.norvevo.excp.ConfigConstant;
import com.norvevo.excp.core.manager.ExportExecl;
import com.norvevo.excp.core.model.ExportVo;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportWordImpl implements ExportExecl {
	
	private Logger log = LoggerFactory.getLogger(ExportWordImpl.class);

	@Override
	public Object exportData(ExportVo vo) {

		// 生产WORD
		
		String path = vo.getFilePath();
		
		if(ConfigConstant.isNull(path)){
			path = ConfigConstant.getClassLoaderPath().replace("WEB-INF/classes/", "downloadFile/");
		}
		
		//创建目录
		ConfigConstant.newCreateFolder(path);	
		
		FileOutputStream fos = null;
		Writer out = null;
		try {
		
			// The template is loaded before the output file is opened, so a missing template
			// leaves fos null and no file is touched.
			Template temp = configTemplate(vo.getTemplateName());
			
			fos = new FileOutputStream(path+vo.getNewFileName());
			out = new OutputStreamWriter(fos,"UTF-8");
			
			temp.process(vo.getParams(), out);
			
			out.flush();
			return path+vo.getNewFileName();
		} catch (Exception e) {
			log.error("异常", e);
			// fos is non-null only once the output file has been opened, so only a file this call
			// opened is deleted.
			if(null != fos){
				// 删除未写完的文件
				IOUtils.closeQuietly(out);
				IOUtils.closeQuietly(fos);
				new File(path+vo.getNewFileName()).delete();
			}
			return null;
		}finally{
			
			// This runs on success and after the catch; repeating closeQuietly on an already
			// closed stream is harmless because it ignores errors.
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(fos);
			
		}

	}
	
	/**
	 * 从类路径 /templates 加载模版
	 * @throws IOException 
	 */
	private Template configTemplate(String tempName) throws IOException {

		// A new Configuration is built on every call, so templates are not cached between exports.
		Configuration config = new Configuration();
		config.setDefaultEncoding("UTF-8");
		config.setClassForTemplateLoading(this.getClass(), "/templates");

		config.setObjectWrapper(new DefaultObjectWrapper());
		return config.getTemplate(tempName);
	}
	
	

}
