/*
 * Plain data holder for one scheduled task: which class and method to run, a task type, an
 * interval type with hour, minute and second values, a description, start and end values and a
 * status. The fields are protected and boxed, so subclasses can set them directly and any of them
 * can be null when unset.
 */
package com.norvevo.database.model;

/**
 * 定时任务
 */
public class Task {

	//任务标识
	protected String taskKey;
	//执行类
	protected String className;
	//执行方法
	protected String methodName;
	//任务类型
	protected String taskType;
	//间隔类型
	protected Long intervalType;
	//时
	protected Long hour;
	//分
	protected Long minute;
	//秒
	protected Long second;
	//描述
	protected String description;
	//开始时间
	protected Integer startTime;
	//结束时间
	protected Integer endTime;
	//任务状态
	protected Integer taskStatus;

	public String getTaskKey() {
		return taskKey;
	}

	public void setTaskKey(String taskKey) {
		this.taskKey = taskKey;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public Long getIntervalType() {
		return intervalType;
	}

	public void setIntervalType(Long intervalType) {
		this.intervalType = intervalType;
	}

	/**
	 * Hour, minute and second are boxed Longs, so unboxing one into a primitive long while it is
	 * unset throws NullPointerException.
	 */
	public Long getHour() {
		return hour;
	}

	public void setHour(Long hour) {
		this.hour = hour;
	}

	public Long getMinute() {
		return minute;
	}

	public void setMinute(Long minute) {
		this.minute = minute;
	}

	public Long getSecond() {
		return second;
	}

	public void setSecond(Long second) {
		this.second = second;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Start and end time are Integers rather than dates, so every reader and writer must use the
	 * same unit and form.
	 */
	public Integer getStartTime() {
		return startTime;
	}

	public void setStartTime(Integer startTime) {
		this.startTime = startTime;
	}

	public Integer getEndTime() {
		return endTime;
	}

	public void setEndTime(Integer endTime) {
		this.endTime = endTime;
	}

	public Integer getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(Integer taskStatus) {
		this.taskStatus = taskStatus;
	}
}
