/*
 * Inherited class annotation kept at runtime that carries a name and URL patterns, both empty by
 * default, for reading by reflection.
 */
package com.norvevo.servlet;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)  
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface ResultFullAnntation {
	String name() default "";
	String[] urlPatterns() default {};
}
