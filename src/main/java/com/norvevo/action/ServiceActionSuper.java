/*
 * Receives interface calls over HTTP, builds a ParamsVo from the request, checks a system password
 * and writes the service result back as plain text or as a JSONP call. Every endpoint funnels into
 * restfulRequest, which picks an input source and fills the vo, sysPass and beanId, then hands
 * them to getResultInfo. Subclasses supply the three hooks: payload parsing into the vo plus a
 * header map, ApiService lookup by beanId, and rendering of a ResultEntity.
 */
package com.norvevo.action;

import com.norvevo.api.api.ApiService;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.api.vo.ResultMsg;
import com.norvevo.cache.util.Validator;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.StrUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 系统接口控制器
 *
 */
public abstract class ServiceActionSuper{
	
	/**
	 * Built from getClass(), so log lines carry the concrete subclass name rather than this base
	 * class.
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	protected abstract ApiService getApiService(String beanId);
	
	/**
	 * 返回结果转换，通过子类实现方法
	 * @param vo
	 * @param paramStr
	 * @return
	 */
	protected abstract String getResultEntityMsg(ResultEntity vo,String paramStr);
	
	/**
	 * XML/Json参数转换为Map参数
	 * @param head
	 * @param headMap
	 * @return
	 */
	protected abstract ParamsVo getXMLMapParse(String head,Map<String,Object> headMap);
	
	/**
	 * 系统调用接口已Action接收请求
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "doService.action", method=RequestMethod.GET)
	public void doService(HttpServletRequest request, HttpServletResponse response){
		// Only this endpoint catches failures here: the exception is logged and the status set to
		// 500.
		try{
			restfulRequest(request,response);
		}catch(Exception e){
			logger.error("接口调用出错：", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * POST and GET on /doService call restfulRequest without a catch, so its exceptions reach the
	 * framework's own handling.
	 */
	@RequestMapping(value="/doService", method=RequestMethod.POST)
	public void doServiceForPost(HttpServletRequest request,HttpServletResponse response){
		restfulRequest(request,response);
	}
	
	@RequestMapping(value="/doService", method=RequestMethod.GET)
	public void serviceForGet(HttpServletRequest request,HttpServletResponse response){
		restfulRequest(request,response);
	}

	@SuppressWarnings("rawtypes")
	private void restfulRequest(HttpServletRequest request, HttpServletResponse response){
		// Stays empty if no input source supplies data, and is then still passed on to the
		// service.
		ParamsVo vo = new ParamsVo<>();
		String sysPass = request.getParameter("sysPass");
		String beanId = "";
		String reqMsg = null;
		try {
			// The body is tried first; an IOException only prints a trace and leaves reqMsg null,
			// so the parameter branches run.
			reqMsg = IOUtils.toString(request.getInputStream(), "UTF-8");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Source order: request body, then the params parameter, then a MethodCode parameter with
		// the other parameters as the map.
		if(Validator.isNull(reqMsg)) {
			String paramStr = request.getParameter("params");
			if(Validator.isNotNull(paramStr)) {
				Map<String,Object> headMap = new HashMap<>();
				vo = getXMLMapParse(paramStr,headMap);
				// getXMLMapParse must put MethodCode into headMap; if it is absent, toString
				// throws NullPointerException.
				vo.setMethodKey(headMap.get("MethodCode").toString());
				// The sysPass parameter is passed first and the payload's sysPass as the other
				// argument; String.valueOf turns a missing payload value, or a missing BeanId,
				// into the text "null".
				sysPass = Validator.getDefaultStr(sysPass, String.valueOf(vo.getParams("sysPass")));
				beanId = String.valueOf(headMap.get("BeanId"));
			}else {
				try {
					String methodCode = request.getParameter("MethodCode");
					if(StrUtil.isNull(methodCode)){
						String streamStr = IOUtils.toString(request.getInputStream(), "UTF-8");
						if (StrUtil.isNotNull(streamStr)) {
							Map<String,Object> headMap = new HashMap<>();
							vo = getXMLMapParse(streamStr,headMap);
							vo.setMethodKey(headMap.get("MethodCode").toString());
							sysPass = Validator.getDefaultStr(sysPass, String.valueOf(vo.getParams("sysPass")));
							beanId = String.valueOf(headMap.get("BeanId"));
						}
					}else{
						// No payload here: the remaining request parameters become the params map,
						// while MethodCode and BeanId come straight from the parameters.
						Map<String, Object> bodyMap = getRequestParam(request);
						vo.setMethodKey(methodCode);
						vo.setParams(bodyMap);
						beanId = request.getParameter("BeanId");
					}
				} catch (IOException e) {}
			}
		}else {
			Map<String,Object> headMap = new HashMap<>();
			vo = getXMLMapParse(reqMsg,headMap);
			vo.setMethodKey(headMap.get("MethodCode").toString());
			sysPass = Validator.getDefaultStr(sysPass, String.valueOf(vo.getParams("sysPass")));
			beanId = String.valueOf(headMap.get("BeanId"));
		}
		getResultInfo(vo, sysPass, request, response, beanId);
	}
	
	/**
	 * 处理返回结果
	 * @param vo
	 * @param sysPass
	 * @param request
	 * @param response
	 * @param beanId
	 */
	private void getResultInfo(ParamsVo vo,String sysPass,HttpServletRequest request,
			HttpServletResponse response,String beanId){
		String result = "";
		try {
			ResultEntity entity = null;
			// A rejected password skips the service and yields a false result with a no-permission
			// message.
			if(isAllow(sysPass)){
				ApiService service = getApiService(beanId);
				entity=service.doService(vo);
				// An empty entity from the service is reported as a generic call failure.
				if(Validator.isEmpty(entity)){
					entity = new ResultEntity();
					entity.setResult("false");
					entity.setMessage("接口调用失败！");
				}
			}else{
				entity = new ResultEntity();
				entity.setResult("false");
				entity.setMessage("没有访问权限");
			}
			String callback = request.getParameter("callback");
			// 获取输出流之前设置编码，之后再设置的编码不生效
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			// Without callback the subclass renders the entity in the format named by ParamType;
			// with callback the entity is sent as JSONP.
			if (Validator.isNull(callback)) {
				String paramType = request.getParameter("ParamType");
				result=getResultEntityMsg(entity, paramType);
				response.setContentType("text/html; charset=UTF-8");
				out.print(result);
			} else {
				response.setContentType("application/javascript");
				// An empty inner entity is replaced by a fixed F/operation-failed message, so the
				// callback still receives an object.
				if(Validator.isEmpty(entity.getEntity())){
					ResultMsg msg=new ResultMsg("F","操作失败");
					JSONObject json=JSONObject.fromObject(msg);
					result=json.toString();
				}else{
					JSONObject json=JSONObject.fromObject(entity);
					result=json.toString();
				}
				// 回调函数名只保留标识符字符
				callback = callback.replaceAll("[^\\w.$]", "");
				// Example: callback my-cb.run(1) is written as mycb.run1(...), since the hyphen
				// and parentheses are stripped.
				out.print(callback+"("+result+")");
			}
			out.flush();
		} catch (Exception e) {
			logger.error("接口调用出错：", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	/**
	 * 将请求参数封装到Map
	 * @param request
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String, Object> getRequestParam(HttpServletRequest request){
		Map<String,Object> bodyMap = new HashMap<>();
		Set entrySet=request.getParameterMap().entrySet();  
		// Any exception ends the loop silently and returns the entries collected so far.
		try {
			Iterator iterator=entrySet.iterator();  
			while(iterator.hasNext()){  
			    Map.Entry entry =(Map.Entry)iterator.next();  
			    String key=String.valueOf(entry.getKey());
			    // The four control keys are skipped; for multi-valued parameters only the first
			    // value is kept.
			    if(!"ParamType".equals(key)
			    		&& !"callback".equals(key)
			    		&& !"MethodCode".equals(key)
			    		&& !"BeanId".equals(key)){
			    	Object rawValue= entry.getValue();
				    String value = "";
				    if(rawValue instanceof String[]){
				        String[] values = (String[])rawValue;
				        value = values[0];
				    }else{
				        value = String.valueOf(rawValue);  
				    }
				    // Values StrUtil.isNotNull rejects are dropped, so such keys are absent from
				    // the map.
				    if(StrUtil.isNotNull(value)){
				    	// ISO-8859-1 可表示的参数按 UTF-8 重新解码
				    	if(value.equals(new String(value.getBytes("iso8859-1"), "iso8859-1"))){
				    		// Example: the two Latin-1 characters Ã© are the bytes C3 A9, which
				    		// decode as UTF-8 to é; plain ASCII stays unchanged.
				    		value = new String(value.getBytes ("iso8859-1"),"UTF-8");
				    	}
				    	bodyMap.put(key, value);
				    }
			    }
			}  
		} catch (Exception e) {
			
		}
		return bodyMap;
	}
	
	/**
	 * 是否允许访问
	 * @return
	 */
	private boolean isAllow(String sysPass){
		// When StrUtil.isNull accepts the configured password every call passes; otherwise sysPass
		// must match it exactly, and a null sysPass fails.
		String pushPass = ConfigUtil.getInstance().interfacePass();
		if(StrUtil.isNull(pushPass)){
			return true;
		}
		return pushPass.equals(sysPass);
	}
	
}
