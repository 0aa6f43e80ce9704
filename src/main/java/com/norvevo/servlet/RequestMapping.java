/*
 * Marks a servlet method as the handler for one path name and HTTP method, kept at runtime so it
 * can be found by reflection.
 */
package com.norvevo.servlet;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Servlet 方法映射：value 为路径名（PathAttr0），method 为 get/post，为空时不限
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequestMapping {
	String value() default "";
	String method() default "";
}
