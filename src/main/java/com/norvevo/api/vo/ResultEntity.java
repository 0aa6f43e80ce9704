/*
 * Holds the outcome of one interface call: the result is kept as text rather than a boolean, next
 * to a message and an untyped data payload.
 */
package com.norvevo.api.vo;

/**
 * 接口调用返回结果
 */
public class ResultEntity {

	/** 调用结果 true/false */
	private String result;

	/** 返回信息 */
	private String message;

	/** 返回数据 */
	private Object entity;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getEntity() {
		return entity;
	}

	public void setEntity(Object entity) {
		this.entity = entity;
	}
}
