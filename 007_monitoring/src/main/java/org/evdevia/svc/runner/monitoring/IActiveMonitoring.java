package org.evdevia.svc.runner.monitoring;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.evdevia.svc.api.monitoring.HealthInfo;

/**
 * Interface to get access to metrics executed by the {@link MonitoringEngine}.
 */
public interface IActiveMonitoring {
	/**
	 * Get a modifiable copy of the map with the registered health checks.
	 * 
	 * @return A map with the health checks currently registered. 
	 */
	Map<String, IActiveMetrics<HealthInfo>> getHealthChecks();
	
	/**
	 * Returns null when no health check is registered under the key.
	 */
	IActiveMetrics<HealthInfo> getHealthCheck(String key);
	
	Map<String, IActiveMetrics<Long>> getCounters();
	
	IActiveMetrics<Long> getCounter(String key);

	Map<String, IActiveMetrics<Double>> getGauges();
	
	IActiveMetrics<Double> getGauge(String key);
	
	/**
	 * Never returns null; a tag with no metrics yields an empty list.
	 */
	List<IActiveMetrics<?>> getByTag(String tag);
	
	Optional<IActiveMetrics<?>> getById(String id);
}
