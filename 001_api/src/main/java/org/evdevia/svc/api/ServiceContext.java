/*
 * Contract for optional service lookup by interface, scheduling a Runnable, and an interruptible
 * synchronize call taking milliseconds.
 */
package org.evdevia.svc.api;

import java.util.Optional;

public interface ServiceContext {

	public <T> Optional<T> getService(Class<T> iface);
	
	public void scheduleManipulator(Runnable runnable);
	
	public void synchronize(long millis) throws InterruptedException;
	
}
