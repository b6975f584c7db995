/*
 * Runtime-visible key/value pair for a type; it may appear several times, and reflection then
 * finds the repeats wrapped in ServiceProperties.
 */
package org.evdevia.svc.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(ServiceProperties.class)
public @interface ServiceProperty {

	public String key();
	public String value();

}
