package com.lanvivia.framework.support.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 替身: 代替 lanvivia 框架(com.lanvivia.framework)中的 FieldLabel 注解。
 * DexHttpClient 读取它的值作为请求头名称。
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldLabel {
	String value() default "";
}
