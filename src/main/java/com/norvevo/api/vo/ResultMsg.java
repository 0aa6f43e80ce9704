/*
 * Pairs a status flag with a message for ajax replies; both are given at creation and can be
 * changed later.
 */
package com.norvevo.api.vo;

/**
 * ajax 操作返回信息，flag：T成功 F失败 H非法操作
 */
public class ResultMsg {

	private String flag;

	private String msg;

	public ResultMsg(String flag, String msg) {
		this.flag = flag;
		this.msg = msg;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
