package com.norvevo.api.vo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 系统公共注释 Overall description
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AouthSecurity {
	/**
	 * 是否做权限校验
	 * @return
	 */
	boolean security() default false;
	/**
	 * 是否做Token验证
	 * @return
	 */
	boolean token() default true;

	/**
	 * 用户权限设置
	 * @return
	 */
	public String user() default "";
	/**
	 * 角色权限设置
	 * @return
	 */
	public String role() default "";
	/**
	 * 用户类型
	 * @return
	 */
	public String userType() default "";
}
