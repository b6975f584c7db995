/*
 * Receives configuration wrappers for one PID and can be closed or torn down.
 */
package org.evdevia.svc.util.component;

import java.util.function.Consumer;

import org.evdevia.svc.api.ConfigWrapper;

public interface ConfigListener extends AutoCloseable, Consumer<ConfigWrapper> {
	public String getPid();
	
	public void closeBusinessLogics();
}
