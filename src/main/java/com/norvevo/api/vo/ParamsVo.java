/*
 * Carries the arguments of one business call: an info id, a typed business object, the caller's
 * IP, a method key and a map of extra named values.
 */
package com.norvevo.api.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务调用参数对象
 */
public class ParamsVo<E> {

	/** 信息ID */
	private String infoId;

	/** 业务对象 */
	private E obj;

	/** 操作IP */
	private String logIp;

	/** 方法标识 */
	private String methodKey;

	/** 其他参数 */
	private Map<String, Object> params = new HashMap<String, Object>();

	public String getInfoId() {
		return infoId;
	}

	public void setInfoId(String infoId) {
		this.infoId = infoId;
	}

	public E getObj() {
		return obj;
	}

	public void setObj(E obj) {
		this.obj = obj;
	}

	public String getLogIp() {
		return logIp;
	}

	public void setLogIp(String logIp) {
		this.logIp = logIp;
	}

	public String getMethodKey() {
		return methodKey;
	}

	public void setMethodKey(String methodKey) {
		this.methodKey = methodKey;
	}

	/**
	 * Looks up one extra value by key and returns null when the key is absent.
	 */
	public Object getParams(String key) {
		return params.get(key);
	}

	/**
	 * Replaces the whole map instead of merging, so values set earlier are gone unless the new map
	 * holds them.
	 */
	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
