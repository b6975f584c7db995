/*
 * Runtime-visible container that lets ServiceProperty repeat on one type; the compiler gathers
 * repeated uses into its array.
 */
package org.evdevia.svc.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceProperties {

	public ServiceProperty[] value();

}
