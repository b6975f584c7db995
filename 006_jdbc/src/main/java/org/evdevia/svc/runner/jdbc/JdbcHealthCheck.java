/*
 * Health check for one pooled datasource, built from that datasource's configuration by ofConfig,
 * which returns null unless healthTags is set. Each call borrows a connection: without a
 * healthQuery a successful borrow counts as healthy, otherwise the query must return exactly one
 * row, whose first column goes into the report. The id is the datasource name prefixed with
 * "jdbc.", and the display name includes the JDBC URL when healthShowUrl is set.
 */
package org.evdevia.svc.runner.jdbc;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.monitoring.AsyncMetrics;
import org.evdevia.svc.api.monitoring.HealthCheck;
import org.evdevia.svc.api.monitoring.HealthInfo;
import org.evdevia.svc.api.monitoring.HealthStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcHealthCheck implements HealthCheck, AsyncMetrics {
  private static final Logger log = LoggerFactory.getLogger(JdbcHealthCheck.class);
  
  private final String name;
  /**
   * Name shown in health messages: the datasource name, or name|url when healthShowUrl is set.
   */
  private final String displayName;
  private final List<String> tags;
  private final HikariDataSource dataSource;
  /**
   * Query whose single row's first column is reported; null means the check only borrows a
   * connection.
   */
  private final String healthQuery;
  private final long intervalSeconds;

  public JdbcHealthCheck(String name, String displayName, List<String> tags, HikariDataSource dataSource, String healthQuery, long intervalSeconds) {
    this.name = name;
    this.displayName = displayName;
    this.tags = tags;
    this.dataSource = dataSource;
    this.healthQuery = healthQuery;
    this.intervalSeconds = intervalSeconds;
  }

  // Returns the configured health tags, always including "jdbc", or null if none are configured.
  private static List<String> getHealthTags(ConfigWrapper config) {
    List<String> healthTags = config.getStringList("healthTags");
    if (null == healthTags) {
      return null;
    } else if (healthTags.contains("jdbc")) {
      return healthTags;
    } else {
      // The copy puts jdbc first, so [db, main] becomes [jdbc, db, main]; a list that already has
      // jdbc is returned as is.
      List<String> ret = new ArrayList<>(healthTags.size() + 1);
      ret.add("jdbc");
      ret.addAll(healthTags);
      return ret;
    }
  }
  
  /**
   * Builds a check only when healthTags is configured; healthInterval defaults to 10 seconds and
   * healthShowUrl to false.
   */
  public static JdbcHealthCheck ofConfig(String name, HikariDataSource dataSource, ConfigWrapper config) {
    List<String> healthTags = getHealthTags(config);
    if (null == healthTags) {
      return null;
    } else {
      String healthQuery = config.getString("healthQuery");
      long healthInterval = config.getLong("healthInterval", 10l);
      
      boolean healthShowUrl = config.getBoolean("healthShowUrl", false);
      final String displayName;
      if (healthShowUrl) {
        displayName = name + "|" + dataSource.getJdbcUrl();
      } else {
        displayName = name;
      }
      
      return new JdbcHealthCheck(name, displayName, healthTags, dataSource, healthQuery, healthInterval);
    }
  }

  @Override
  public String getDescription() {
    return "Check database " + name + " using query [" + healthQuery + "].";
  }

  @Override
  public String getId() {
    // Gives ids like jdbc.orders for datasource orders; JdbcComponent uses this id both to add and
    // to remove the check.
    return "jdbc." + name;
  }

  @Override
  public List<String> getTags() {
    return tags;
  }

  @Override
  public long getIntervalSeconds() {
    return intervalSeconds;
  }

  @Override
  public HealthInfo call() throws Exception {
    // try-with-resources returns the connection on every path; failing to get one propagates as an
    // exception from call.
    try (Connection conn = dataSource.getConnection()) {
      if (null == healthQuery) {
        // Without a healthQuery, obtaining a connection is the whole check.
        return new HealthInfo(HealthStatus.OK, "Datasource [" + displayName + "] is OK as per validationQuery.");
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Performing healthQuery [{}] for datasource [{}]...", healthQuery, name);
        }
        final String queryResult;
        try (Statement stmt = conn.createStatement()) {
          try (ResultSet res = stmt.executeQuery(healthQuery)) {
            // Zero rows gives an error status rather than an exception.
            if (!res.next()) {
              log.warn("No result performing healthQuery [{}] for datasource [{}]", healthQuery, name);
              return new HealthInfo(HealthStatus.HEALTH_CHECK_ERROR, "Datasource [" + displayName + "] returned no result for healthQuery.");
            }
            // Only the first column of the first row is read, as a string, and is null for an SQL
            // NULL.
            queryResult = res.getString(1);
            // A second row is also an error; the message keeps the first value.
            if (res.next()) {
              log.warn("More than one result performing healthQuery [{}] for datasource [{}], first result was [{}]", healthQuery, name,
                  queryResult);
              return new HealthInfo(HealthStatus.HEALTH_CHECK_ERROR, "Datasource [" + displayName
                  + "] returned more than one result for healthQuery, first result was [" + queryResult + "].");
            }
          }
        }
        if (log.isDebugEnabled()) {
          log.debug("healthQuery [{}] for datasource [{}] returned [{}].", healthQuery, name, queryResult);
        }
        // A null result is concatenated as the text null.
        return new HealthInfo(HealthStatus.OK, "Check for datasource [" + displayName + "] returned [" + queryResult + "].");
      }
    }
  }

  @Override
  public String toString() {
    return "JdbcHealthCheck [name=" + name + ", tags=" + tags + ", healthQuery=" + healthQuery + ", intervalSeconds=" + intervalSeconds + "]";
  }
}
