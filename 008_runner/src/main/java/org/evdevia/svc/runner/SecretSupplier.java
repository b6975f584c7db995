package org.evdevia.svc.runner;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A config value looked up from the secrets of the core service when it is read, so the value
 * itself is never kept in the configuration.
 */
public class SecretSupplier implements Supplier<String> {

	private final String pid;
	private final String scheme;
	private final String key;
	private final String def;

	public SecretSupplier(String pid, String scheme, String key, String def) {
		this.pid = pid;
		this.scheme = scheme;
		this.key = key;
		this.def = def;
	}

	public SecretSupplier(String pid, String scheme, String key) {
		this(pid, scheme, key, null);
	}

	/**
	 * Falls back to the default when the secret is not set.
	 */
	@Override
	public String get() {
		String ret = CoreServiceImpl.INSTANCE.getSecret(pid, scheme, key);
		return ret == null ? def : ret;
	}

	public String getScheme() {
		return scheme;
	}

	public String getKey() {
		return key;
	}

	public String getDef() {
		return def;
	}

	@Override
	public int hashCode() {
		return Objects.hash(pid, scheme, key, def);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SecretSupplier o && Objects.equals(pid, o.pid) && Objects.equals(scheme, o.scheme)
				&& Objects.equals(key, o.key) && Objects.equals(def, o.def);
	}

	@Override
	public String toString() {
		return "secret(" + scheme + ":" + key + ")";
	}
}
