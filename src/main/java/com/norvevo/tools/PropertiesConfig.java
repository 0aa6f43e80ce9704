/*
 * Serves configuration values from several stores: classpath .properties files loaded once and
 * cached, registry-supplied values that override application.properties, a replaceable local set
 * checked before a named file, and a separate store for authorization codes.
 */
package com.norvevo.tools;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 属性配置：类路径下的application.properties，及注册中心加载的配置
 */
public class PropertiesConfig {

	private static final Map<String, Properties> files = new ConcurrentHashMap<String, Properties>();

	/** 注册中心下发的配置，覆盖application.properties */
	private static final Properties propertiesConfig = new Properties();

	/** 本地配置（带监听的注册中心配置） */
	private static Properties localProperties = new Properties();

	/** 授权码，与其他配置分开保存 */
	private static final Properties authorizationCode = new Properties();

	/**
	 * 读取类路径下的.properties文件（UTF-8），读取后缓存；文件不存在时为空
	 * 
	 * @param fileName
	 * @return
	 */
	static Properties load(String fileName) {
		// computeIfAbsent also caches an empty result, so a missing or unreadable file is never
		// read again.
		return files.computeIfAbsent(fileName, name -> {
			Properties properties = new Properties();
			try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
				if (in != null) {
					// Reading through a UTF-8 reader keeps non-Latin text intact, whereas
					// Properties.load on a raw stream would assume ISO-8859-1.
					properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				LogUtil.error("读取配置文件[" + name + "]出错：" + e);
			}
			return properties;
		});
	}

	public static String getApplicatinConfig(String key) {
		String value = propertiesConfig.getProperty(key);
		return value != null ? value : load("application.properties").getProperty(key);
	}

	/**
	 * 加入注册中心下发的配置，覆盖同名的已有配置
	 * 
	 * @param properties
	 */
	public static void setPropertiesConfig(Properties properties) {
		// Merges instead of replacing, so keys from earlier calls stay unless they are
		// overwritten.
		propertiesConfig.putAll(properties);
	}

	public static void setLocalProperties(Properties properties) {
		// Swaps in the whole set, so keys from the previous set disappear.
		localProperties = properties;
	}

	/**
	 * 先读本地配置，没有时读类路径下的指定文件
	 * 
	 * @param fileName
	 * @param key
	 * @return
	 */
	public static String getLocalBykey(String fileName, String key) {
		String value = localProperties.getProperty(key);
		return value != null ? value : load(fileName).getProperty(key);
	}

	public static void setAuthorizationCode(String key, String value) {
		authorizationCode.setProperty(key, value);
	}
}
