/*
 * Unchecked service-call error that adds nothing to BaseException, so its expression is null and
 * its position is -1.
 */
package com.norvevo.exception;

/**
 * 服务调用异常
 */
public class ServiceException extends BaseException
{
	public ServiceException(String message)
	{
		super(message);
	}

	public ServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
