/*
 * Callbacks for a service appearing or leaving, given the owning listener.
 */
package org.evdevia.svc.util.component;

public interface ServiceListener<T> {
	public void handleAdd(ConfigListener cl, T s);

	public void handleRemove(ConfigListener cl, T s);
}
