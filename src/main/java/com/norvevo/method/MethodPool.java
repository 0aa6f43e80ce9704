/*
 * Checks, for each intercepted method call, a cached authorization flag and refreshes it from an
 * HTTP service when it is missing or stale. The cache is a TEA-encrypted JSON file, fileName plus
 * "e.dll" under the class loader path, holding allow_mark and open_time. getRunnable and
 * exeRunnable read it: if it is absent or older than a day, they return a refresh task that the
 * caller must run; otherwise they return null and, for mark "F", clear the first call argument.
 * The refresh task posts the license's time length and start date from LicenseValidate, then
 * rewrites the file with the reply and a fresh timestamp.
 */
package com.norvevo.method;

import com.norvevo.license.validator.LicenseValidate;
import com.norvevo.license.validator.TeaUtil;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.DateUtils;
import com.norvevo.tools.StrUtil;
import com.norvevo.tools.SystemTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import net.sf.json.JSONObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;

/**
 * <p><b>方法调用的时候进行 校验</b></p>
 * <p>取回系统校验信息统一入口</p>
 */
public class MethodPool {

	private MethodPool(){}
	
	private static MethodPool mp;
	
	public static MethodPool getMp() {
		if(null == mp){
			mp = new MethodPool();
		}
		return mp;
	}
	
	
	/**
	 * 检查授权标记，需要刷新时返回更新任务
	 * @param method
	 * @param args
	 * @param target
	 * @return
	 */
	public SystemRunnable getRunnable(Method method, Object[] args, Object target)
	{
		try {
	        // The name is completed with "e.dll" here and again when the refresh task writes the
	        // file, so both paths must match.
	        String fileName = "licens";
			String filePath = SystemTools.getInstance().getClassLoaderPath();
			File file = new File(filePath + fileName + "e.dll");
			
			if(file.exists()){
		        InputStream in = new FileInputStream(file);
		        
		        String content = TeaUtil.decryptByTea(IOUtils.toString(in));
		        in.close();
		        
		        JSONObject json = JSONObject.fromObject(content);
		        String mark = json.getString("allow_mark");
		        
		        long nowTime = System.currentTimeMillis();
		        // open_time is epoch milliseconds stamped by the refresh task; 86400000 ms is 24
		        // hours.
		        long upTime = json.getLong("open_time");
		        
		        //超过一天则重新获取授权标记
		        if(nowTime - upTime > 86400000){
		        	// When stale, only the refresh task is returned; this call does not apply the
		        	// mark.
		        	SystemRunnable rn = getRunnable(filePath, fileName);
		    
		        	return rn;
		        }
		        
		        if("F".equals(mark)){
		        	// Replaces the caller's first argument in place; an empty args array throws,
		        	// which the catch below turns into a null return.
		        	args[0] = null;
		        }
		        
		        return null;
			} else {
	        	SystemRunnable rn = getRunnable(filePath, fileName);
		    
	        	return rn;
	        }
		} catch (Exception e) {
		}
		
        // Any failure (unreadable file, bad JSON, missing key) is swallowed, so the call goes
        // ahead with no refresh and no mark applied.
        return null;
	}

	
	/**
	 * 执行操作
	 * @param method
	 * @param args
	 * @param target
	 * @return
	 */
	public Runnable exeRunnable(Method method, Object[] args, Object target)
	{
		// Same cache logic as the public getRunnable, returning a plain Runnable.
		try {
	        String fileName = "licens";
			String filePath = SystemTools.getInstance().getClassLoaderPath();
			File file = new File(filePath + fileName + "e.dll");
			
			if(file.exists()){
		        InputStream in = new FileInputStream(file);
		        
		        String content = TeaUtil.decryptByTea(IOUtils.toString(in));
		        in.close();
		        
		        JSONObject json = JSONObject.fromObject(content);
		        String mark = json.getString("allow_mark");
		        
		        long nowTime = System.currentTimeMillis();
		        long upTime = json.getLong("open_time");
		        
		        //超过一天则重新获取授权标记
		        if(nowTime - upTime > 86400000){
		        	Runnable rn = getRunnable(filePath, fileName);
		    
		        	return rn;
		        }
		        
		        if("F".equals(mark)){
		        	args[0] = null;
		        }
		        
		        return null;
			} else {
	        	Runnable rn = getRunnable(filePath, fileName);
		    
	        	return rn;
	        }
		} catch (Exception e) {
		}
		
        return null;
	}

	/**
	 * Builds the refresh task over the given path and name; nothing runs until the caller calls
	 * run.
	 */
	private SystemRunnable getRunnable(final String filePath, final String fileName)
	{
		SystemRunnable rn = new SystemRunnable() {
	        
	        // Read once when the task is built, from the license_monitor_url config key, with a
	        // built-in address as the fallback.
	        private String webUrl = StrUtil.doNull(ConfigUtil.getInstance().findValueByKey("license_monitor_url"), "http://server.example/monitor/allow");
	        
			public void run() {
				try {
		        	JSONObject json = null;
		        	NameValuePair[] parasInput = new NameValuePair[2];
		        	// Both values come from the shared LicenseValidate msg; startTime falls back
		        	// to today's date through StrUtil.doNull.
		        	parasInput[0] = new NameValuePair("timeLeng", ((LicenseValidate.getInstance().getMsg().getTimeleng())+""));
		        	parasInput[1] = new NameValuePair("startTime", (StrUtil.doNull(DateUtils.format(LicenseValidate.getInstance().getMsg().getBegintime(),"yyyy-MM-dd"),DateUtils.Now.fmt_yyyyMMdd())+""));

		        	String result = postHttp(webUrl, parasInput);
		        	
		        	// postHttp returns an empty string on a non-200 status or an error, and that
		        	// case is stored as allow_mark "T".
		        	if(StrUtil.isNotNull(result)){
		        		json = JSONObject.fromObject(result);
		        	} else {
		        		json = new JSONObject();
		        		json.put("allow_mark", "T");
		        	}

		        	// A new stamp makes the one-day check pass for the next 24 hours.
		        	json.put("open_time", System.currentTimeMillis());

		        	String data = TeaUtil.encryptByTea(json.toString());
		        	
		        	writeFile(filePath + fileName + "e.dll", data);
	            } catch (Exception e) {
	            }
			}
			
			// Overwrites the file using the platform default charset; closing the PrintWriter
			// first flushes the text.
			private void writeFile(String filePath, String data) throws Exception
			{
		        FileOutputStream fo = new FileOutputStream(filePath);
		        OutputStreamWriter osw = new OutputStreamWriter(fo);
		        PrintWriter out = new PrintWriter(osw);  
				out.print(data);
				out.close();
				osw.close();
				fo.close();
			}
	    };
	    
		return rn;
	}

	/**
	 * 发送POST请求
	 * @param url
	 * @param paras
	 */
	private String postHttp(String url, NameValuePair[] paras)
	{
		// Stays empty, so a non-200 status or an exception yields "".
		StringBuilder sb = new StringBuilder();
		
		PostMethod postMethod = new PostMethod(url);
		try {
			HttpClient client = new HttpClient();
			// 设置成了utf-8.如果不写,中文会乱码
			client.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");
			
			// 将表单的值放入postMethod中
			postMethod.setRequestBody(paras);
			// 执行postMethod
			int statusCode = client.executeMethod(postMethod);

			if (statusCode != HttpStatus.SC_OK) {
				return sb.toString();
			}
			
			InputStream inputStream = postMethod.getResponseBodyAsStream();  
			String line = IOUtils.toString(inputStream, "UTF-8"); 
			inputStream.close();
			return line;
		} catch (Exception e) {

		} finally	{
			// Runs on every path, including the early return.
			postMethod.releaseConnection();
		}
		
		return sb.toString();
	}
	
}
