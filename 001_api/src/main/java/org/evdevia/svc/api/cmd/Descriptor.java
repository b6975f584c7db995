/*
 * Runtime-visible annotation holding a required short description string; it may be placed on
 * types, methods and parameters.
 */
package org.evdevia.svc.api.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER })
public @interface Descriptor {

	/**
	 * A short description of the annotated object.
	 */
	public String value();
	
}
