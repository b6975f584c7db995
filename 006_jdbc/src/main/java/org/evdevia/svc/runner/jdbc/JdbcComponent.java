/*
 * Builds a pooled datasource for each entry under the datasource subtree of its configuration.
 * Each one is registered as a DataSource service once a probe connection succeeds, and the
 * component manager is committed when the active count reaches the configured count. start
 * subscribes to configuration changes; each change first closes everything from the previous round
 * under the component's monitor, then creates pools, optional health checks and, for pools that
 * cannot connect yet, retry jobs on the shared scheduler. The dataSources, healthChecks and
 * startJobs maps and the configured count are shared between the listener and retry threads and
 * are only changed while holding the component's monitor. stop closes all datasources, nulls the
 * maps and then ends the configuration subscription.
 */
package org.evdevia.svc.runner.jdbc;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServicePriority;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.monitoring.HealthCheck;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServicePriority(10)
public class JdbcComponent implements Component {
  private static final Logger log = LoggerFactory.getLogger(JdbcComponent.class);
  
  /**
   * Configuration key that start listens on; its datasource subtree holds one child per
   * datasource.
   */
  private static final String PID = "org.evdevia.jdbc.provider";
  /**
   * Waits in seconds between connection attempts: the first retry runs 5 s after the failed first
   * try, later ones after 10, 15, 30 and then 60 s each time.
   */
  private static final long[] START_INTERVALS = { 5, 10, 15, 30, 60 };
  
  // Register all JDBC drivers visible in this module's layer with the DriverManager.
  static {
    // A driver that fails to register is logged, and the loop goes on with the rest.
    for (Driver driver : ServiceLoader.load(JdbcComponent.class.getModule().getLayer(), Driver.class)) {
      log.info("Registering JDBC driver [{}].", driver.getClass().getName());
      try {
        DriverManager.registerDriver(driver);
      } catch (SQLException e) {
        log.error("Failed to register JDBC driver [{}]", driver.getClass().getName(), e);
      }
    }
  }
  
  /**
   * Handle returned by configurationEngine.listen; closing it in stop ends the subscription.
   */
  private AutoCloseable configCloseable;
  /**
   * Active datasources by key; a key is added only after a probe connection succeeded. Null before
   * the first configuration and after stop.
   */
  private SortedMap<String, DataSourceRecord> dataSources;
  /**
   * Health checks registered for the current configuration, kept so they can be removed from the
   * registry on reconfiguration or stop.
   */
  private SortedMap<String, JdbcHealthCheck> healthChecks;
  /**
   * Retry jobs for datasources that have not connected yet; an entry is removed when its
   * datasource activates.
   */
  private SortedMap<String, StartDataSourceRunnable> startJobs;
  /**
   * Number of datasource entries in the current configuration; an activation commits when
   * dataSources reaches this size.
   */
  private int nConfiguredDataSources;
  
  public JdbcComponent() {
  }

  /**
   * Probes the pool with one connection and, on success, records and registers the datasource and
   * commits if it was the last one missing; returns false on any failure other than interruption,
   * so the caller schedules a retry.
   */
  private boolean activateDataSource(ServiceRegistry registry, ComponentManager componentManager, final String key, final HikariDataSource ds,
      final ConfigWrapper dsConfig) throws InterruptedException {
    log.info("Activating datasource [{}] with URL [{}].", key, ds.getJdbcUrl());
    Connection connection = null;
    
    try {
      // A retry cancelled with interruption stops here or right after the blocking getConnection,
      // instead of activating a datasource that is being closed.
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
      connection = ds.getConnection();
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }

      DatabaseMetaData md = connection.getMetaData();
      log.info("Connected datasource [{}] to [{}], version [{}] using driver [{}], version [{}].", key, md.getDatabaseProductName(),
          md.getDatabaseProductVersion(), md.getDriverName(), md.getDriverVersion());

      // commit the component once all configured datasources are active
      boolean doCommit;
      // Recording and counting happen in one monitor block, so only the activation that adds the
      // last datasource sees the size equal the total: with 3 configured, the third success
      // commits.
      synchronized (this) {
        dataSources.put(key, new DataSourceRecord(ds, dsConfig));
        startJobs.remove(key);
        registry.addService(key, DataSource.class, ds);
        log.info("Successfully activated JDBC datasource [{}] no. [{}/{}].", key, dataSources.size(), nConfiguredDataSources);
        doCommit = dataSources.size() == nConfiguredDataSources;
      }
      // commit runs outside the monitor, so the component manager is not called while this
      // component's lock is held.
      if (doCommit) {
        componentManager.commit();
      }
      return true;
    } catch (InterruptedException e) {
      throw e;
    } catch (Throwable e) {
      log.error("Activating datasource [{}] failed", key, e);
      return false;
    } finally {
      // The probe connection goes back to the pool on every path; it only proves connectivity.
      if (null != connection) {
        try {
          connection.close();
        } catch (SQLException e) {
          log.warn("Error returning probe connection to pool for datasource [" + key + "]", e);
        }
      }
    }
  }

  /**
   * Removes the service from the registry before closing the pool; a close error is only logged,
   * so callers go on with the other keys. The key must be present in dataSources.
   */
  private void closeDataSource(ServiceRegistry registry, String key) {
    registry.removeService(key, DataSource.class);
    DataSourceRecord dr = dataSources.get(key);
    
    log.info("Closing JDBC datasource [{}]...", key);
    try {
      dr.getDataSource().close();
      log.info("Successfully closed JDBC datasource [{}].", key);
    } catch (Throwable e) {
      log.error("Error closing JDBC datasource [{}].", key, e);
    }    
  }
  
  /**
   * Retry jobs are cancelled first, and their pools closed, so none can activate a datasource while
   * the others close. Null maps, as after stop, are skipped.
   */
  private void closeDataSources(ServiceRegistry registry) {
    if (startJobs != null) {
      for (Map.Entry<String, StartDataSourceRunnable> e : startJobs.entrySet()) {
        log.info("Cancelling start job for datasource [{}]", e.getKey());
        e.getValue().cancel();
      }
    }
    if (healthChecks != null) {
      for (Map.Entry<String, JdbcHealthCheck> e : healthChecks.entrySet()) {
        JdbcHealthCheck hc = e.getValue();
        log.info("Removing health check for datasource [{}]", e.getKey());
        // Removal uses the check's id, the same id start registered it under.
        registry.removeService(hc.getId(), HealthCheck.class);
      }
    }
    if (dataSources != null) {
      // Only activated datasources are in this map; pools still retrying were closed by cancel
      // above.
      for (String key : dataSources.keySet()) {
        closeDataSource(registry, key);
      }
    }
  }

  // Retries activating a datasource, rescheduling itself with growing delays until it succeeds.
  private class StartDataSourceRunnable implements Runnable {
    private final String key;
    private final HikariDataSource dataSource;
    private final ConfigWrapper dsConfig;
    private final ServiceRegistry registry;
    private final ComponentManager componentManager;
    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * Raised at the start of each run and used to pick the next delay.
     */
    private int ntry;
    /**
     * The retry that is scheduled now. Set and replaced under the component's monitor.
     */
    private Future<?> future;

    public StartDataSourceRunnable(String key, HikariDataSource dataSource, ConfigWrapper dsConfig, ServiceRegistry registry,
        ComponentManager componentManager, ScheduledExecutorService scheduledExecutorService) {
      this.key = key;
      this.dataSource = dataSource;
      this.dsConfig = dsConfig;
      this.registry = registry;
      this.componentManager = componentManager;
      this.scheduledExecutorService = scheduledExecutorService;

      this.ntry = 0;
    }
    
    /**
     * Delay after retry number ntry, clamped to the last interval: ntry 1 gives 10 s, ntry 4 gives
     * 60 s and ntry 7 also gives 60 s.
     */
    private long getNextExecutionDelay() {
      if (ntry >= START_INTERVALS.length) {
        return START_INTERVALS[START_INTERVALS.length-1];
      } else {
        return START_INTERVALS[ntry];
      }
    }

    /**
     * Called under the monitor by closeDataSources: ends the retries and closes the pool, which
     * never became active.
     */
    private void cancel() {
      // cancel(true) interrupts an attempt that is running, which activateDataSource notices
      // through its interruption checks.
      future.cancel(true);
      dataSource.close();
    }

    @Override
    public void run() {
      try {
        // ntry is raised before the attempt, so the log and the next delay refer to this retry's
        // number.
        ntry += 1;
        log.error("Retry no. [{}] to connect to database [{}].", ntry, key);
        if (!activateDataSource(registry, componentManager, key, dataSource, dsConfig)) {
          // Taking the component's monitor orders this reschedule against closeDataSources and the
          // reset of startJobs, which use the same lock.
          synchronized (JdbcComponent.this) {
            // A job that closeDataSources has taken away is not scheduled again.
            if (startJobs != null && startJobs.get(key) == this) {
              // The new future replaces the old one, so cancel always targets the pending retry.
              future = scheduledExecutorService.schedule(this, getNextExecutionDelay(), TimeUnit.SECONDS);
            }
          }
        }
      } catch (InterruptedException e) {
        // An interrupted retry ends here without rescheduling.
        log.error("Retry no. [{}] to connect to database [{}] has been interrupted.", ntry, key, e);
      }
    }
  }

  @Override
  public void start(ServiceContext svcCtxt) throws Exception {
    final ServiceRegistry registry = svcCtxt.getService(ServiceRegistry.class).get();
    final ConfigurationEngine configurationEngine = svcCtxt.getService(ConfigurationEngine.class).get();
    final CoreService cs = svcCtxt.getService(CoreService.class).get();
    final ComponentManager componentManager = svcCtxt.getService(ComponentManager.class).get();
    final ScheduledExecutorService scheduledExecutorService = cs.getScheduledExecutorService();

    // The listener runs on each configuration change and rebuilds all datasources from scratch.
    configCloseable = configurationEngine.listen(PID, config -> {
      ConfigWrapper datasources = config.getSubTree("datasource");
      
      // Old datasources are closed and fresh maps put in place under the monitor, so retry jobs of
      // the previous round no longer find themselves in startJobs and stop rescheduling.
      synchronized (this) {
        closeDataSources(registry);
        dataSources = new TreeMap<>();
        healthChecks = new TreeMap<>();
        startJobs = new TreeMap<>();
        // The count is set before any activation; with zero datasources the component is never
        // committed.
        nConfiguredDataSources = datasources == null ? 0 : datasources.keySet().size();
      }
      
      if (datasources == null || datasources.keySet().isEmpty()) {
        log.info("No JDBC datasources configured, will not commit component.");
      } else {
        for (String key : datasources.keySet()) {
          final ConfigWrapper dsConfig = datasources.getSubTree(key);
          
          log.info("Creating JDBC datasource [{}]...", key);
          // A failure creating one datasource is logged and the loop continues, but that key never
          // activates, so the total is not reached and the component is not committed.
          try {
            HikariDataSource ds = DataSourceHelper.createDataSource(dsConfig);
            // ofConfig returns null when no healthTags are configured, and then no health check is
            // registered.
            JdbcHealthCheck healthCheck = JdbcHealthCheck.ofConfig(key, ds, dsConfig);
            log.info("Successfully created JDBC datasource [{}] with health check [{}].", key, healthCheck);
            
            if (null != healthCheck) {
              registry.addService(healthCheck.getId(), HealthCheck.class, healthCheck);
              synchronized (JdbcComponent.this) {
                healthChecks.put(key, healthCheck);
              }
            }
            
            // The first attempt runs on the listener thread and may block while connecting.
            if (!activateDataSource(registry, componentManager, key, ds, dsConfig)) {
              long secs = START_INTERVALS[0];
              log.info("Unable to connect JDBC datasource [{}] at first glance, retrying in [{}s].", key, secs);
              StartDataSourceRunnable job = new StartDataSourceRunnable(key, ds, dsConfig, registry, componentManager, scheduledExecutorService);
              // Scheduling inside the monitor ensures the job is in startJobs and its future is
              // set before the job can run, reschedule itself or be cancelled.
              synchronized (JdbcComponent.this) {
                startJobs.put(key, job);
                job.future = scheduledExecutorService.schedule(job, secs, TimeUnit.SECONDS);
              }
            }
          } catch (Throwable e) {
            log.error("Error creating JDBC datasource [{}].", key, e);
          }
        }
      }
    });
  }

  /**
   * Closes everything and nulls the maps under the monitor, so a retry that fails afterwards sees
   * null startJobs and stops; the subscription is closed last.
   */
  @Override
  public void stop(ServiceContext svcCtxt) throws Exception {
    ServiceRegistry registry = svcCtxt.getService(ServiceRegistry.class).get();
    synchronized (this) {
      closeDataSources(registry);
      dataSources = null;
      healthChecks = null;
      startJobs = null;
      nConfiguredDataSources = 0;
    }
    if (configCloseable != null) {
      configCloseable.close();
      configCloseable = null;
    }
  }
}
