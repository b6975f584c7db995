/*
 * Tracks the services a component registers and the listeners it opens, so that both can be undone
 * in one call when it stops. Both lists are created on the first add and reset to null after
 * cleanup, so cleanup on an empty or already cleaned helper returns at once. Entries are undone in
 * reverse order of adding.
 */
package org.evdevia.svc.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

public class ComponentSupport {
	Logger log = Logger.getLogger(ComponentSupport.class.getName());

	private List<AutoCloseable> listeners;
	private List<ServiceKey<?>> services;

	/**
	 * Registers with the registry first, so a registration that throws is never recorded for later
	 * removal.
	 */
	public <T> void addService(ServiceRegistry serviceRegistry, String key, Class<T> iface, T service) {
		serviceRegistry.addService(key, iface, service);
		if (services == null)
			services = new ArrayList<>();
		services.add(new ServiceKey<>(key, iface));
	}

	public void removeAllServices(ServiceRegistry serviceRegistry) {
		if (services == null)
			return;
		for (int i = services.size() - 1; i >= 0; --i) {
			ServiceKey<?> sk = services.get(i);
			serviceRegistry.removeService(sk.getKey(), sk.getIface());
		}
		services = null;
	}

	public void addListener(AutoCloseable closeable) {
		if (listeners == null)
			listeners = new ArrayList<>();
		listeners.add(closeable);
	}

	/**
	 * A close failure goes to the handler, and the loop carries on with the remaining listeners.
	 */
	public void closeAllListeners(BiConsumer<AutoCloseable, Exception> suppressedHandler) {
		if (listeners == null)
			return;
		for (int i = listeners.size() - 1; i >= 0; --i) {
			AutoCloseable listener = listeners.get(i);
			try {
				listener.close();
			}
			catch (Exception e) {
				suppressedHandler.accept(listener, e);
			}
		}
		listeners = null;
	}

	/**
	 * Same as the handler variant, but each close failure is logged as a warning.
	 */
	public void closeAllListeners() {
		if (listeners == null)
			return;
		for (int i = listeners.size() - 1; i >= 0; --i) {
			AutoCloseable listener = listeners.get(i);
			try {
				listener.close();
			}
			catch (Exception e) {
				log.warning("Error closing listener " + listener + ":" + e);
			}
		}
		listeners = null;
	}
}
