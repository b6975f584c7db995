/*
 * Runtime-visible parameter annotation with required names and absentValue; presentValue falls
 * back to the UNSPECIFIED constant when omitted, so readers can compare against it.
 */
package org.evdevia.svc.api.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter {

	public static final String UNSPECIFIED = "org.evdevia.svc.api.cmd.unspecified.parameter";
	
	public String[] names();

	public String presentValue() default UNSPECIFIED;
	public String absentValue();
	
}
