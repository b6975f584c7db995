/*
 * Immutable record of one registered service: its interface, key and implementation, plus its
 * recorded errors. It sorts by interface and then by key.
 */
package org.evdevia.svc.api;

import java.util.Comparator;
import java.util.List;

/**
 * A registered service as listed by the registry, ordered by interface, then key.
 */
public class ServiceInfo implements HasThrowableInfos, Comparable<ServiceInfo> {
	/**
	 * Both keys are Strings in natural, case-sensitive order, so "B" sorts before "a". A null
	 * interface or key makes compare throw NullPointerException.
	 */
	private static final Comparator<ServiceInfo> ORDER = Comparator.comparing(ServiceInfo::getIface)
			.thenComparing(ServiceInfo::getKey);

	private final String iface;
	private final String key;
	private final String implementation;
	private final List<ThrowableInfo> throwables;

	public ServiceInfo(String iface, String key, String implementation, List<ThrowableInfo> throwables) {
		this.iface = iface;
		this.key = key;
		this.implementation = implementation;
		this.throwables = throwables;
	}

	public String getIface() {
		return iface;
	}

	public String getKey() {
		return key;
	}

	public String getImplementation() {
		return implementation;
	}

	@Override
	public List<ThrowableInfo> getThrowables() {
		return throwables;
	}

	@Override
	public int compareTo(ServiceInfo o) {
		return ORDER.compare(this, o);
	}
}
