/*
 * Unchecked business-rule exception whose constructors pass their arguments unchanged to the
 * matching BaseException constructor, which keeps the message, cause, expression text and
 * position.
 */
package com.norvevo.exception;

public class BusinessException extends BaseException
{
	public BusinessException(String expressionString, int position, String message)
	{
		super(expressionString,position,message);
	}
	
	public BusinessException(String expressionString, String message)
	{
		super(expressionString,message);
	}
	
	public BusinessException(int position, String message, Throwable cause)
	{
		super(position,message,cause);
	}
	
	public BusinessException(String message, Throwable cause)
	{
		super(message,cause);
	}
	
	public BusinessException(String message)
	{
		super(message);
	}
	
}
