package com.lanvivia.dex.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 加密数据解密自定义注解，请加方法注解中
 *
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface ResolvedDexParams {
	/**
	 * DexHttpServer 实现类名称
	 */
	String name() default "";
	/**
	 * ParamsValidate 实现类名称
	 */
	String validate() default "";
}
