/*
 * Runtime-visible type annotation holding an int priority; value() has no default, and the
 * constant supplies 100 for reuse.
 */
package org.evdevia.svc.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServicePriority {

	int DEFAULT_PROIRITY = 100;

	int value();

}
