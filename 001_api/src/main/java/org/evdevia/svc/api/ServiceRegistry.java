/*
 * Contract for a registry of service instances identified by a string key and an interface. It
 * covers adding, removing and looking up one service, getting all services of an interface as a
 * key-to-service map, picking any one, listing ServiceInfo entries overall or per layer, and
 * attaching add/remove listeners for one key or for all keys, each returning an AutoCloseable.
 */
package org.evdevia.svc.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface ServiceRegistry {

	public <T> void addService(final String key, final Class<T> iface, final T service);
	public <T> boolean removeService(final String key, final Class<T> iface);
	public <T> Optional<T> getService(final String key, final Class<T> iface);
	public <T>Map<String,T> getAll(final Class<T> iface);
	public List<ServiceInfo> listServices();
	public List<ServiceInfo> listServices(final String layer);
	public <T> Optional<T> getAny(final Class<T> iface);
	public <T> AutoCloseable listen(final String key, final Class<T> iface, final Consumer<T> onAdded, final Consumer<T> onRemoved);
	public <T> AutoCloseable listenAll(final Class<T> iface, final BiConsumer<String,T> onAdded, final BiConsumer<String,T> onRemoved);
	
}
