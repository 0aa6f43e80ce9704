/*
 * Eagerly created singleton whose one method forwards to ConfigUtil's static class-loader path.
 */
package com.norvevo.tools;

/**
 * 系统工具类
 */
public class SystemTools {

	private static SystemTools instance = new SystemTools();

	private SystemTools() {
	}

	public static SystemTools getInstance() {
		return instance;
	}

	public String getClassLoaderPath() {
		return ConfigUtil.getClassLoaderPath();
	}
}
