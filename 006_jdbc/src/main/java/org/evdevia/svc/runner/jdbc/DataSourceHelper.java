package org.evdevia.svc.runner.jdbc;

import com.zaxxer.hikari.HikariDataSource;

import org.evdevia.svc.api.ConfigWrapper;

/**
 * Builds the pool of one configured datasource. It does not connect: the pool starts with the
 * first getConnection, which is the component's activation.
 */
public abstract class DataSourceHelper {

  /**
   * Reads url, user, password (a secret marker is read here), the optional driverClassName,
   * validationQuery and poolSize (default 10).
   */
  public static HikariDataSource createDataSource(ConfigWrapper config) {
    HikariDataSource ds = new HikariDataSource();
    ds.setPoolName(config.getPid());
    ds.setJdbcUrl(config.getMandatoryString("url"));
    ds.setUsername(config.getString("user"));
    ds.setPassword(config.getString("password"));
    String driverClassName = config.getString("driverClassName");
    if (driverClassName != null) {
      ds.setDriverClassName(driverClassName);
    }
    ds.setConnectionTestQuery(config.getString("validationQuery"));
    ds.setMaximumPoolSize(config.getInt("poolSize", 10));
    return ds;
  }
}
