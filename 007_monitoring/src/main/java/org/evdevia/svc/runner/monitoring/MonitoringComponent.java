/*
 * Component that, once started, subscribes to configuration under CONFIG_PID and hands each
 * configuration to an inner ConfigListener. Each configuration first tears down what the previous
 * one built. It then creates a scheduled thread pool and a MonitoringEngine, forwards every
 * HealthCheck, Counter and Gauge service from the registry into that engine, and adds built-in
 * system health checks. Finally it registers the /metrics and /system/health servlets, both backed
 * by the engine. Stopping closes the subscription and the listener, which shuts down the pool, the
 * system checks, the servlets and any Logback status listener.
 */
package org.evdevia.svc.runner.monitoring;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.status.StatusListener;

import jakarta.servlet.Servlet;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServicePriority;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.monitoring.Counter;
import org.evdevia.svc.api.monitoring.Gauge;
import org.evdevia.svc.api.monitoring.HealthCheck;
import org.evdevia.svc.runner.monitoring.health.SystemHealthServlet;
import org.evdevia.svc.runner.monitoring.openmetrics.OpenMetricsServlet;
import org.evdevia.svc.runner.monitoring.system.CPUHealthCheck;
import org.evdevia.svc.runner.monitoring.system.ComponentsHealthCheck;
import org.evdevia.svc.runner.monitoring.system.DiskHealthCheck;
import org.evdevia.svc.runner.monitoring.system.LogbackHealthCheck;
import org.evdevia.svc.runner.monitoring.system.MemoryHealthCheck;
import org.slf4j.LoggerFactory;

@ServicePriority(6)
public class MonitoringComponent extends ComponentSupport implements Component {
	/**
	 * Owns everything built from one configuration. It reuses the inherited ComponentSupport
	 * bookkeeping for registry listeners and services, and accept and close are synchronized so a
	 * reconfiguration and a shutdown cannot interleave.
	 */
	private final class ConfigListener extends ComponentSupport implements Consumer<ConfigWrapper>, AutoCloseable {
		private final ServiceRegistry serviceRegistry;
		private final ComponentManager componentManager;
		private ScheduledExecutorService executorService;
		private MonitoringEngine monitoringEngine;
		private List<String> activeSystemChecks;
		/**
		 * Set only when the logging backend is a Logback LoggerContext, so close knows whether
		 * there is a status listener to unregister.
		 */
		private StatusListener logbackListener;
		
		public ConfigListener(ServiceRegistry serviceRegistry, ComponentManager componentManager) {
			this.serviceRegistry = serviceRegistry;
			this.componentManager = componentManager;
		}
		
		@Override
		public synchronized void accept(ConfigWrapper config) {
			// Tears down what the previous configuration built; otherwise its servlets stay registered.
			close();
			// Defaults are 4 pool threads and 15*60 = 900 seconds of kept results, which summary
			// and histogram metrics draw on.
			int monitoringThreads = config.getInt("monitoringThreads", 4);
			int keepResultsSeconds = config.getInt("keepResultsSeconds", 15*60);
			ConfigWrapper systemChecksTree = config.getSubTree("systemChecks");
			List<HealthCheck> systemChecks = new ArrayList<HealthCheck>();
			// The components check is added for every configuration; memory, cpu, disk and logback
			// checks are added only when their subtree exists.
			systemChecks.add(new ComponentsHealthCheck(componentManager));
			if(systemChecksTree != null) {
				ConfigWrapper memoryConfig = systemChecksTree.getSubTree("memory");
				if(memoryConfig != null) {
					// Thresholds default to warning 90 and critical 95 unless the subtree sets
					// them; cpu defaults to 95 and 99.
					systemChecks.add(new MemoryHealthCheck(memoryConfig.getDouble("warning", 90), memoryConfig.getDouble("critical", 95)));
				}
				ConfigWrapper cpuConfig = systemChecksTree.getSubTree("cpu");
				if(cpuConfig != null) {
					systemChecks.add(new CPUHealthCheck(cpuConfig.getDouble("warning", 95), cpuConfig.getDouble("critical", 99)));
				}
				ConfigWrapper diskConfig = systemChecksTree.getSubTree("disk");
				if(diskConfig != null) {
					systemChecks.add(new DiskHealthCheck(diskConfig.getDouble("warning", 90), diskConfig.getDouble("critical", 95)));
				}
				ConfigWrapper logbackConfig = systemChecksTree.getSubTree("logback");
				if(logbackConfig != null) {
					// maxEvents defaults to 10, and zoneId is parsed with ZoneId.of, falling back
					// to the system zone.
					LogbackHealthCheck logbackHC = new LogbackHealthCheck(logbackConfig.getInt("maxEvents", 10),
							logbackConfig.getParsed(ZoneId::of, "zoneId", ZoneId.systemDefault()));
					// The check is added to the engine in any case, but is fed Logback status
					// events only when SLF4J is bound to Logback.
					if(LoggerFactory.getILoggerFactory() instanceof LoggerContext lc) {
						logbackHC.register(lc.getStatusManager());
						logbackListener = logbackHC;
					}
					systemChecks.add(logbackHC);
				}
			}
			// A new pool is created for each configuration; close shuts down the previous one with
			// shutdownNow, which interrupts running checks.
			executorService = Executors.newScheduledThreadPool(monitoringThreads);
			MonitoringEngine me = new MonitoringEngine(executorService, keepResultsSeconds);
			
			// Registry add and remove events are forwarded to the engine by key. The subscriptions
			// are kept via addListener so close can cancel them.
			addListener(
					serviceRegistry.listenAll(HealthCheck.class, (k, hc) -> me.addHealthCheck(k, hc), (k, hc) -> me.removeHealthCheck(k)));
			addListener(serviceRegistry.listenAll(Counter.class, (k, counter) -> me.addCounter(k, counter), (k, counter) -> me.removeCounter(k)));
			addListener(serviceRegistry.listenAll(Gauge.class, (k, gauge) -> me.addGauge(k, gauge), (k, gauge) -> me.removeGauge(k)));
			monitoringEngine = me;
			activeSystemChecks = new ArrayList<String>();
			// The system check ids are recorded so close can remove exactly these from the engine.
			for(HealthCheck hc : systemChecks) {
				monitoringEngine.addHealthCheck(hc.getId(), hc);
				activeSystemChecks.add(hc.getId());
			}
			// The servlets are registered as services at these paths, and close unregisters them
			// through removeAllServices.
			addService(serviceRegistry, "/metrics", Servlet.class, new OpenMetricsServlet(monitoringEngine));
			addService(serviceRegistry, "/system/health", Servlet.class, new SystemHealthServlet(monitoringEngine));
			componentManager.commit();
		}
		
		@Override
		public synchronized void close() {
			// Services go first, so no request reaches the engine while its pool and checks are
			// being dismantled.
			removeAllServices(serviceRegistry);
			closeAllListeners();
			// The null checks let close run before any configuration has been accepted, which
			// happens on the first accept.
			if(executorService != null) {
				executorService.shutdownNow();
			}
			if(monitoringEngine != null) {
				// Only the system checks are removed explicitly; metrics that came from the
				// registry stay in the engine, which is then dropped.
				if(activeSystemChecks != null) {
					for(String key : activeSystemChecks) {
						monitoringEngine.removeHealthCheck(key);
					}
					activeSystemChecks = null;
				}
				monitoringEngine = null;
			}
			if(logbackListener != null) {
				if(LoggerFactory.getILoggerFactory() instanceof LoggerContext lc) {
					lc.getStatusManager().remove(logbackListener);
				}
				logbackListener = null;
			}
		}
	}

	/**
	 * Configuration id this component subscribes to.
	 */
	public static final String CONFIG_PID = "org.evdevia.svc.runner.monitoring";
	
	@Override
	public void start(ServiceContext context) throws Exception {
		ServiceRegistry serviceRegistry = context.getService(ServiceRegistry.class).get();
		ComponentManager componentManager = context.getService(ComponentManager.class).get();
		ConfigurationEngine configEngine = context.getService(ConfigurationEngine.class).get();		
		ConfigListener cfgListener = new ConfigListener(serviceRegistry, componentManager);
		addListener(configEngine.listen(CONFIG_PID, cfgListener));
		// The listener is also registered itself so closeAllListeners in stop closes it and tears
		// down the pool and servlets.
		addListener(cfgListener);
	}

	@Override
	public void stop(ServiceContext context) throws Exception {
		closeAllListeners();
	}
}
