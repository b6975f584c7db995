/*
 * Runtime-visible annotation for method parameters whose single required value gives the parameter
 * a name as an argument.
 */
package org.evdevia.svc.api.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Argument {

	/**
	 * Name of the argument.
	 */
	public String value();
	
}
