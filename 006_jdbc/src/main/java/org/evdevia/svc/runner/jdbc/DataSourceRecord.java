package org.evdevia.svc.runner.jdbc;

import com.zaxxer.hikari.HikariDataSource;

import org.evdevia.svc.api.ConfigWrapper;

/**
 * An activated datasource with the configuration it was made from.
 */
public class DataSourceRecord {
	private final HikariDataSource dataSource;
	private final ConfigWrapper config;

	public DataSourceRecord(HikariDataSource dataSource, ConfigWrapper config) {
		this.dataSource = dataSource;
		this.config = config;
	}

	public HikariDataSource getDataSource() {
		return dataSource;
	}
}
