/*
 * Dispatches service calls by reflection: subclasses implement doService, and doInvoke finds the
 * method named methodName that takes a single ParamsVo and calls it on queryobj with vo.
 */
package com.norvevo.method;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.exception.BaseException;

import java.lang.reflect.Method;

public abstract class PlatfromMoethProcessor {

	public abstract Object doService(String className, String methodName,
			ParamsVo paramsVo) throws BaseException;
	
	/**
	 * Declared methods, including non-public ones, are tried first; otherwise getMethod finds a
	 * public one, including inherited ones. If neither has a ParamsVo parameter,
	 * NoSuchMethodException is thrown.
	 */
	protected Object doInvoke(final Class queryclass, final String methodName,
			final Object queryobj, final ParamsVo vo) throws Exception {
		Method method = null;
		Method[] methods = queryclass.getDeclaredMethods();
		if (null != methods) {
			for (int i = 0, count = methods.length; i < count; i++) {
				if (methods[i].getName().equals(methodName)) {
					method = queryclass.getDeclaredMethod(methodName,
							new Class[] { ParamsVo.class });
					break;
				}
			}
		}
		if (null == method) {
			method = queryclass.getMethod(methodName,
					new Class[] { ParamsVo.class });
		}
		return method.invoke(queryobj, new Object[] { vo });
	}
}
