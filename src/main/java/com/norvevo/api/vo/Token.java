package com.norvevo.api.vo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表单Token注释，防止重复提交
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Token {
	/**
	 * 是否生成Token
	 * @return
	 */
	boolean save() default false;
	/**
	 * 是否移除Token
	 * @return
	 */
	boolean remove() default false;
}
