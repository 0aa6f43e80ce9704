package com.norvevo.api.api;

/**
 * 定时任务接口 Overall description
 *
 */
public interface TimeTaskService {
	/**
	 * 执行定时任务
	 * @return
	 */
	public boolean run();
}
