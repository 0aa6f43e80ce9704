/*
 * Reads settings from config.properties through a lazily created singleton. Values registered with
 * setLocalConfig under that file name take precedence over the classpath file, which
 * PropertiesConfig loads and caches.
 */
package com.norvevo.tools;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * config.properties 配置读取
 */
public class ConfigUtil {

	private static final String CONFIG_NAME = "config.properties";

	private static ConfigUtil instance;

	/** 通过setLocalConfig设置的配置，key为文件名 */
	private Map<String, Map<String, String>> localConfig = new HashMap<String, Map<String, String>>();

	private ConfigUtil() {
	}

	public synchronized static ConfigUtil getInstance() {
		if (null == instance) {
			instance = new ConfigUtil();
		}
		return instance;
	}

	/**
	 * 读取config.properties配置，已设置本地配置时读本地配置
	 * 
	 * @param key
	 * @return
	 */
	public String findValueByKey(String key) {
		Map<String, String> config = localConfig.get(CONFIG_NAME);
		// Once a local map exists for config.properties the file is not read at all, so a key
		// missing from that map returns null even if the file has it.
		if (config != null) {
			return config.get(key);
		}
		Properties properties = PropertiesConfig.load(CONFIG_NAME);
		return properties.getProperty(key);
	}

	public void setLocalConfig(String fileName, Map<String, String> config) {
		localConfig.put(fileName, config);
	}

	/**
	 * 接口访问密码
	 * 
	 * @return
	 */
	public String interfacePass() {
		return findValueByKey("interface_pass");
	}

	/**
	 * 类路径根目录，以"/"结尾
	 * 
	 * @return
	 */
	public static String getClassLoaderPath() {
		try {
			URL url = Thread.currentThread().getContextClassLoader().getResource("");
			if (url == null) {
				url = ConfigUtil.class.getProtectionDomain().getCodeSource().getLocation();
			}
			String path = new File(url.toURI()).getPath().replace(File.separatorChar, '/');
			// Example: C:\app\classes becomes C:/app/classes/; any failure is logged and yields an
			// empty string.
			return path.endsWith("/") ? path : path + "/";
		} catch (Exception e) {
			LogUtil.error("获取类路径出错：" + e);
			return "";
		}
	}
}
