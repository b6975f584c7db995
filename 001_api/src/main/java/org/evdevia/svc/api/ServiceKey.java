/*
 * Pairs a string key with an interface class. Equality and hashing both use the two fields, so it
 * works as a map key.
 */
package org.evdevia.svc.api;

import java.util.Objects;

/**
 * A service registration: its key together with its interface.
 */
public class ServiceKey<T> {
	private final String key;
	private final Class<T> iface;

	public ServiceKey(String key, Class<T> iface) {
		this.key = key;
		this.iface = iface;
	}

	public String getKey() {
		return key;
	}

	public Class<T> getIface() {
		return iface;
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, iface);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ServiceKey<?> o && Objects.equals(key, o.key) && Objects.equals(iface, o.iface);
	}

	@Override
	public String toString() {
		// Prints the class name rather than Class.toString, and copes with a null interface.
		return "ServiceKey [key=" + key + ", iface=" + (iface == null ? null : iface.getName()) + "]";
	}
}
