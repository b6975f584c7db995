/*
 * Keeps three concurrent maps from registry key to MetricsHolder, one each for health checks,
 * counters and gauges, plus a tag index from each tag to the holders that carry it. Adding wraps
 * the metric in a holder and tries to schedule it on the shared executor. It then stores the
 * holder, shutting down and unindexing any holder it replaces, and indexes the new one. Removing
 * shuts the holder down and unindexes it. Readers get map snapshots, direct lookups, a tag's list,
 * or a lookup by id across all three maps.
 */
package org.evdevia.svc.runner.monitoring;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

import org.evdevia.svc.api.monitoring.Counter;
import org.evdevia.svc.api.monitoring.Gauge;
import org.evdevia.svc.api.monitoring.HealthCheck;
import org.evdevia.svc.api.monitoring.HealthInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitoringEngine implements IActiveMonitoring {
	private static final Logger log = LoggerFactory.getLogger(MonitoringEngine.class);
	
	private final ScheduledExecutorService executorService;
	/**
	 * Passed to every holder as the length of its result history.
	 */
	private final int keepResultsSeconds;
	private final ConcurrentHashMap<String, MetricsHolder<HealthInfo>> healthChecks;
	private final ConcurrentHashMap<String, MetricsHolder<Long>> counters;
	private final ConcurrentHashMap<String, MetricsHolder<Double>> gauges;
	/**
	 * Tag lists are CopyOnWriteArrayList, so the live list handed out by getByTag can be iterated
	 * while metrics are added or removed.
	 */
	private final ConcurrentHashMap<String, List<IActiveMetrics<?>>> tags;
	
	public MonitoringEngine(ScheduledExecutorService executorService, int keepResultsSeconds) {
		this.executorService = executorService;
		this.keepResultsSeconds = keepResultsSeconds;
		this.healthChecks = new ConcurrentHashMap<String, MetricsHolder<HealthInfo>>();
		this.counters = new ConcurrentHashMap<String, MetricsHolder<Long>>();
		this.gauges = new ConcurrentHashMap<String, MetricsHolder<Double>>();
		this.tags = new ConcurrentHashMap<String, List<IActiveMetrics<?>>>();
	}
	
	/**
	 * computeIfAbsent creates each tag's list atomically. A metric with null tags is not indexed,
	 * and a tag repeated in its list adds the holder twice.
	 */
	public void addToTags(IActiveMetrics<?> am) {
		List<String> myTags = am.getTaggedMetrics().getTags();
		if(myTags != null)
			for(String tag : myTags) {
				List<IActiveMetrics<?>> tagMetrics = tags.computeIfAbsent(tag, k -> {
					return new CopyOnWriteArrayList<IActiveMetrics<?>>();
				});
				tagMetrics.add(am);
			}
	}
	
	/**
	 * Removes one occurrence per tag and only logs when the tag or holder is missing. Emptied
	 * lists stay in the map, so getByTag then returns that empty list.
	 */
	public void removeFromTags(IActiveMetrics<?> am) {
		List<String> myTags = am.getTaggedMetrics().getTags();
		if(myTags != null)
			for(String tag : myTags) {
				List<IActiveMetrics<?>> tagMetrics = tags.get(tag);
				if(tagMetrics == null) {
					log.warn("Cannot find tag [{}] for unregistering metrics [{}]", tag, am.getTaggedMetrics().getId());
				}
				else if(! tagMetrics.remove(am)) {
					log.warn("Try to unregister metrics [{}] from tag [{}] for which it has not been registered before.",
							am.getTaggedMetrics().getId(), tag);
				}
			}
	}
	
	/**
	 * schedule returns false for non-async metrics or an interval of zero or less. Such a holder
	 * runs its check on read, once its TTL has expired.
	 */
	public void addHealthCheck(String key, HealthCheck healthCheck) {
		log.info("Registering HealthCheck [{}] for key [{}].", healthCheck.getClass().getName(), key);
		MetricsHolder<HealthInfo> holder = MetricsHolder.ofHealthCheck(healthCheck, keepResultsSeconds);
		if(holder.schedule(executorService)) {
			log.info("Successfully started async HealthCheck [{}] for key [{}].", healthCheck.getClass().getName(), key);
		}
		// The new holder replaces the old one in a single put, so readers always find an entry for
		// the key. The old holder is shut down only afterwards, which cancels its scheduled run.
		MetricsHolder<HealthInfo> old = healthChecks.put(key, holder);
		if(old != null) {
			log.warn("Overwriting old HealthCheck [{}] for key [{}].", old.getClass().getName(), key);
			old.shutdown();
			removeFromTags(old);
		}
		// Tags are indexed after the old holder is unindexed. Example: if old and new both carry
		// tag "db", the list goes from [old] to [] to [new].
		addToTags(holder);
	}
	
	/**
	 * An unknown key is only logged, so repeated removal does no harm.
	 */
	public void removeHealthCheck(String key) {
		MetricsHolder<HealthInfo> holder = healthChecks.remove(key);
		if(holder != null) {
			log.warn("Removing HealthCheck [{}] for key [{}].", holder.getTaggedMetrics().getClass().getName(), key);
			holder.shutdown();
			removeFromTags(holder);
		}
		else {
			log.warn("No HealthCheck to remove for key [{}].", key);
		}
	}
	
	/**
	 * Returns a HashMap snapshot: later registrations don't show up in it, and changing it leaves
	 * the engine untouched.
	 */
	public Map<String, IActiveMetrics<HealthInfo>> getHealthChecks() {
		return new HashMap<>(healthChecks);
	}

	public IActiveMetrics<HealthInfo> getHealthCheck(String key) {
		return healthChecks.get(key);
	}
	
	/**
	 * Same replace-then-reindex sequence as addHealthCheck, applied to the counters map.
	 */
	public void addCounter(String key, Counter counter) {
		log.info("Registering Counter [{}] for key [{}].", counter.getClass().getName(), key);
		MetricsHolder<Long> holder = MetricsHolder.ofCounter(counter, keepResultsSeconds);
		if(holder.schedule(executorService)) {
			log.info("Successfully started async Counter [{}] for key [{}].", counter.getClass().getName(), key);
		}
		MetricsHolder<Long> old = counters.put(key, holder);
		if(old != null) {
			log.warn("Overwriting old Counter [{}] for key [{}].", old.getClass().getName(), key);
			old.shutdown();
			removeFromTags(old);
		}
		addToTags(holder);
	}
	
	public void removeCounter(String key) {
		MetricsHolder<Long> holder = counters.remove(key);
		if(holder != null) {
			log.warn("Removing Counter [{}] for key [{}].", holder.getTaggedMetrics().getClass().getName(), key);
			holder.shutdown();
			removeFromTags(holder);
		}
		else {
			log.warn("No Counter to remove for key [{}].", key);
		}
	}
	
	public Map<String, IActiveMetrics<Long>> getCounters() {
		return new HashMap<>(counters);
	}
	
	public IActiveMetrics<Long> getCounter(String key) {
		return counters.get(key);
	}

	/**
	 * Same replace-then-reindex sequence as addHealthCheck, applied to the gauges map.
	 */
	public void addGauge(String key, Gauge gauge) {
		log.info("Registering Gauge [{}] for key [{}].", gauge.getClass().getName(), key);
		MetricsHolder<Double> holder = MetricsHolder.ofGauge(gauge, keepResultsSeconds);
		if(holder.schedule(executorService)) {
			log.info("Successfully started async Gauge [{}] for key [{}].", gauge.getClass().getName(), key);
		}
		MetricsHolder<Double> old = gauges.put(key, holder);
		if(old != null) {
			log.warn("Overwriting old Gauge [{}] for key [{}].", old.getClass().getName(), key);
			old.shutdown();
			removeFromTags(old);
		}
		addToTags(holder);
	}
	
	public void removeGauge(String key) {
		MetricsHolder<Double> holder = gauges.remove(key);
		if(holder != null) {
			log.warn("Removing Gauge [{}] for key [{}].", holder.getTaggedMetrics().getClass().getName(), key);
			holder.shutdown();
			removeFromTags(holder);
		}
		else {
			log.warn("No Gauge to remove for key [{}].", key);
		}
	}
	
	public Map<String, IActiveMetrics<Double>> getGauges() {
		return new HashMap<>(gauges);
	}

	public IActiveMetrics<Double> getGauge(String key) {
		return gauges.get(key);
	}

	@Override
	public List<IActiveMetrics<?>> getByTag(String tag) {
		List<IActiveMetrics<?>> ret = tags.get(tag);
		if(ret == null)
			ret = Collections.emptyList();
		return ret;
	}
	
	@Override
	public Optional<IActiveMetrics<?>> getById(String id) {
		IActiveMetrics<?> ret = healthChecks.get(id);
		if(ret != null)
			return Optional.of(ret);
		ret = counters.get(id);
		if(ret != null)
			return Optional.of(ret);
		ret = gauges.get(id);
		if(ret != null)
			return Optional.of(ret);
		return Optional.empty();
	}
}
