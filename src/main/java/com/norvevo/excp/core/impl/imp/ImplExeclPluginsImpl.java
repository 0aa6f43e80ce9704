/*
 * Reads model definitions from an XML file and builds a RuturnConfig for one of them. execute acts
 * only when methodName is "getModel": it first calls init, which parses the file again on every
 * such call and keeps the parser, document and root element in fields. getModel then finds the
 * root child whose id matches and copies its class name and child definitions into the result.
 * getModelElement reads root, so init must run before it.
 */
package com.norvevo.excp.core.impl.imp;

import com.norvevo.excp.ConfigConstant;
import com.norvevo.excp.RuturnConfig;
import com.norvevo.excp.RuturnPropertyParam;
import com.norvevo.excp.core.manager.plugins.Execlplugins;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ImplExeclPluginsImpl implements Execlplugins {

	/**
	 * init joins this to the class-loader path with no separator in between.
	 */
	private String configName = "xml/ImportExcelToModel.xml";

	private SAXReader saxReader;
	private Document doc;
	private Element root;
	
	@Override
	public Object execute(Map<String, Object> params) {
		// A missing methodName becomes the text "null" and falls through to return null.
		String key = String.valueOf(params.get("methodName"));
		if ("getModel".equals(key)) {
			this.init(params);
			String modelName = String.valueOf(params.get("modelName"));
			String flag = String.valueOf(params.get("flag"));
			return getModel(modelName, flag);
		}
		return null;
	}

	private void init(Map<String, Object> param) {
		
		String classPath = ConfigConstant.getClassLoaderPath();
		saxReader = new SAXReader();
		InputStream in = null;
		// 读取配置文件
		try {
			// 不解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			in = new FileInputStream(classPath+configName);
			// A missing file or a parse error is caught below, where it is only printed and not
			// rethrown.
			doc = saxReader.read(in);
			saxReader.setValidation(true);
			root = doc.getRootElement();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// closeQuietly ignores a null stream, which is what is left when the file could not be
			// opened.
			IOUtils.closeQuietly(in);
		}
	}

	@SuppressWarnings("unchecked")
	private Element getModelElement(String modelName) {
		List list = root.elements();
		Element model = null;
		Element returnModel = null;
		for (Iterator it = list.iterator(); it.hasNext();) {
			model = (Element) it.next();
			// Only direct children of the root are searched; the first id match wins and any later
			// duplicate is never read.
			if (model.attributeValue("id").equals(modelName)) {
				returnModel = model;
				break;
			}
		}
		if(returnModel==null){
			System.out.println("　＞＞＞　modelName : "+modelName+" 在配制文件中不存在！");
		}
		return returnModel;
	}

	private RuturnConfig getModel(String modelName, String flag) {
		Element model = getModelElement(modelName);
		RuturnConfig result = new RuturnConfig();
		// An unknown model still yields a non-null RuturnConfig with nothing set on it.
		if (model != null) {
			result.setClassName(model.attributeValue("class"));
			setPropertyMap(result, model);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private void setPropertyMap(RuturnConfig result, Element model) {
		Map<String, RuturnPropertyParam> propertyMap = new HashMap<String, RuturnPropertyParam>();
		Map<String, RuturnPropertyParam> columnMap = new HashMap<String, RuturnPropertyParam>();
		List list = model.elements();
		Element property = null;
		// Each property tag adds an entry to both maps. Each flag or message tag replaces the
		// result's map, so the last one of each kind wins. Other tags are ignored.
		for (Iterator it = list.iterator(); it.hasNext();) {
			property = (Element) it.next();
			if(property.getName().equals("property")){
				RuturnPropertyParam modelProperty = new RuturnPropertyParam();
				modelProperty.setName(property.attributeValue("name"));
				modelProperty.setColumn(property.attributeValue("column"));
				modelProperty.setExcelTitleName(property.attributeValue("excelTitleName"));
				modelProperty.setIsNull(property.attributeValue("isNull"));
				modelProperty.setColumnWidth(property.attributeValue("columnWidth"));
				modelProperty.setDataType(property.attributeValue("dataType"));
				modelProperty.setMaxLength(property.attributeValue("maxLength"));
				modelProperty.setFixity(property.attributeValue("fixity"));
				modelProperty.setCodeTableName(property.attributeValue("codeTableName"));
				modelProperty.setDefaultValue(property.attributeValue("default"));
				// The key comes from ConfigConstant.configValidate, which is given the title and
				// the entries stored so far.
				String excelTitle = ConfigConstant.configValidate(propertyMap, modelProperty.getExcelTitleName());
				propertyMap.put(excelTitle, modelProperty);//EXECLTITLE-NAME
				// Both maps share one object: a property with column AGE can also be reached under
				// "AGE" here, and a repeated column replaces the earlier entry.
				columnMap.put(modelProperty.getColumn(), modelProperty);
        	}
			if(property.getName().equals("flag")){
				Map<String, String> flagMap = new HashMap<String, String>();
				flagMap.put("name",property.attributeValue("name"));
				result.setFlagMap(flagMap);
			}
			if(property.getName().equals("message")){
				Map<String, String> messageMap = new HashMap<String, String>();
				messageMap.put("name",property.attributeValue("name"));
				messageMap.put("excelTitleName",property.attributeValue("excelTitleName"));
				result.setMessageMap(messageMap);
			}
		}
		result.setPropertyMap(propertyMap);
		result.setColumnMap(columnMap);
	}
}
