/*
 * Unchecked base exception that can record the expression text and the position where an error
 * arose. The position is -1 when unknown, and the expression is null when a constructor taking a
 * cause is used.
 */
package com.norvevo.exception;

/**
 * 系统异常基类（运行时异常）
 */
public class BaseException extends RuntimeException
{
	/** 出错的表达式 */
	protected final String expressionString;

	/** 出错位置，未知时为-1 */
	protected final int position;

	public BaseException(String expressionString, int position, String message)
	{
		super(message);
		this.expressionString = expressionString;
		this.position = position;
	}

	public BaseException(String expressionString, String message)
	{
		this(expressionString, -1, message);
	}

	public BaseException(int position, String message, Throwable cause)
	{
		super(message, cause);
		this.expressionString = null;
		this.position = position;
	}

	public BaseException(String message, Throwable cause)
	{
		this(-1, message, cause);
	}

	/**
	 * Leaves both extra fields unset: the expression is null and the position is -1.
	 */
	public BaseException(String message)
	{
		this(null, -1, message);
	}
}
