/*
 * Interceptor binding for types and methods that subclasses inherit;
 * CreateCurrentEntityManagerInterceptor carries it with its own class as the value.
 */
package de.vw.exam.server.shared.common.annotation;

import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.interceptor.InterceptorBinding;

/**
 * Binds the named interceptors to a bean or a method.
 */
@InterceptorBinding
@Inherited
@Retention(RUNTIME)
@Target({ TYPE, METHOD })
public @interface ExamInterceptors {

	// Not marked @Nonbinding, so this value takes part in matching interceptors to beans.
	Class<?>[] value();

}
