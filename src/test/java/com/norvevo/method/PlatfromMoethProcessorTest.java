/*
 * Drives doInvoke through a small subclass that builds the target by reflection. It checks that a
 * public method taking a ParamsVo is called and its result returned, and that a missing method
 * ends in BaseException.
 */
package com.norvevo.method;

import static org.junit.Assert.assertEquals;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.exception.BaseException;

import org.junit.Test;

public class PlatfromMoethProcessorTest {

	/**
	 * Public and static, so newInstance can build it by class name.
	 */
	public static class Greeter {
		public String hello(ParamsVo vo) {
			return "hello " + vo.getInfoId();
		}
	}

	static class Processor extends PlatfromMoethProcessor {
		@Override
		public Object doService(String className, String methodName, ParamsVo paramsVo) throws BaseException {
			try {
				Class<?> clazz = Class.forName(className);
				return doInvoke(clazz, methodName, clazz.newInstance(), paramsVo);
			} catch (Exception e) {
				throw new BaseException("调用失败", e);
			}
		}
	}

	@Test
	public void callsTheTargetMethodThatTakesParamsVo() {
		ParamsVo vo = new ParamsVo();
		vo.setInfoId("42");
		assertEquals("hello 42", new Processor().doService(Greeter.class.getName(), "hello", vo));
	}

	@Test(expected = BaseException.class)
	public void anUnknownMethodFails() {
		new Processor().doService(Greeter.class.getName(), "bye", new ParamsVo());
	}
}
