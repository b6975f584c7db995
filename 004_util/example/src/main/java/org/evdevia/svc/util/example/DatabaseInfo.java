package org.evdevia.svc.util.example;

/**
 * Has no getters: it is published with FieldAccessStrategy.FIELD.
 */
public class DatabaseInfo {
	private final String product;
	private final String version;
	private final String url;

	public DatabaseInfo(String product, String version, String url) {
		this.product = product;
		this.version = version;
		this.url = url;
	}
}
