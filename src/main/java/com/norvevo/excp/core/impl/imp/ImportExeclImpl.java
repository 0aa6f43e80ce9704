/*
 * Runs an import by validating the file against its model and then reading its rows. getModelList
 * gets the model's RuturnConfig from a new ImplExeclPluginsImpl. It passes that config, the file
 * and valueMap to an ExeclToBeanPluginsImpl for validateExcelFormat. Only if that returns true
 * does it send the same plugin instance a getModelList call.
 */
package com.norvevo.excp.core.impl.imp;

import com.norvevo.excp.RuturnConfig;
import com.norvevo.excp.core.manager.ImportExecl;
import com.norvevo.excp.core.manager.plugins.Execlplugins;
import com.norvevo.excp.core.model.ImportVo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportExeclImpl implements ImportExecl {

	@Override
	public Object importData(ImportVo vo) {
		return getModelList(vo);
	}
	
	private List getModelList(ImportVo vo) {
		String path = vo.getFilePath();
		File execlFile = new File(path);
		Execlplugins plugin = getEtm("execlToBean");
		// Returns null when the file fails validation or its rows cannot be read.
		if (isValidateExcelFormat(execlFile, vo.getModelName(),(Map<String, String>)vo.getParams("valueMap"),null,plugin)){
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("methodName","getModelList");
			return (List)plugin.execute(params);
		}
		return null;
	}

	private boolean isValidateExcelFormat(File excelFile,String modelName,Map<String, String> valueMap, Map<String, String> args,Execlplugins plugin){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("methodName", "getModel");
		params.put("modelName", modelName);
		
		RuturnConfig config = (RuturnConfig) this.getEtm("implexecl").execute(params);
		// The same params map is reused: methodName is overwritten, and modelName now carries the
		// RuturnConfig object rather than the name.
		params.put("methodName", "validateExcelFormat");
		params.put("excelFile", excelFile);
		params.put("modelName", config);
		params.put("valueMap", valueMap);
		return (Boolean) plugin.execute(params);
	}
		
	/**
	 * Each call builds a new plugin, and an unknown key gives null.
	 */
	public Execlplugins getEtm(String key){
		if("implexecl".equals(key)){
			return new ImplExeclPluginsImpl();
		}else if("execlToBean".equals(key)){
			return new ExeclToBeanPluginsImpl();
		}
		return null;
	}
}
