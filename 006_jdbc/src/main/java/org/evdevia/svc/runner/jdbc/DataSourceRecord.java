/*
 * Holds the pool of one activated datasource and hands it out through its getter; of the
 * constructor's two arguments only the pool is kept.
 */
package org.evdevia.svc.runner.jdbc;

import com.zaxxer.hikari.HikariDataSource;

import org.evdevia.svc.api.ConfigWrapper;

/**
 * An activated datasource.
 */
public class DataSourceRecord {
  private final HikariDataSource dataSource;

  public DataSourceRecord(HikariDataSource dataSource, ConfigWrapper config) {
    this.dataSource = dataSource;
  }

  public HikariDataSource getDataSource() {
    return dataSource;
  }
}
