package org.evdevia.svc.runner.monitoring;

import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.evdevia.svc.api.monitoring.AsyncMetrics;
import org.evdevia.svc.api.monitoring.Counter;
import org.evdevia.svc.api.monitoring.Gauge;
import org.evdevia.svc.api.monitoring.HealthCheck;
import org.evdevia.svc.api.monitoring.HealthInfo;
import org.evdevia.svc.api.monitoring.HealthStatus;
import org.evdevia.svc.api.monitoring.Histogram;
import org.evdevia.svc.api.monitoring.Summary;
import org.evdevia.svc.api.monitoring.TaggedMetrics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Structural parent class to hold results of async {@link HealthCheck}s or metrics (i.e. {@link Counter} and {@link Gauge}), respectively.
 * 
 * <p>When created asynchronously via {@link #schedule(ScheduledExecutorService)}, the {@link #run()} is executed reguarly in the
 * background with the given metrics's interval.
 * 
 * <p>When the result is queried using {@link #getResult()}, we check if the interval since the last run has not timed out. If
 * not, the result is returned as is. If yes, {@link #run()} is called and result is gathered directly from within {@link #getResult()}.
 * This is the case even for async metrics, if they are scheduled with interval zero.
 * </p>
 * 
 * <p>
 * <strong>Note</strong> that exceptions thrown by the {@link Callable} are caught in {@link #run()} and converted into a
 * {@link Result} using the exception factory.
 * </p>
 * 
 * @param <T>
 */
public class MetricsHolder<T extends Comparable<T>> implements Runnable, IActiveMetrics<T> {
	private static final Logger log = LoggerFactory.getLogger(MetricsHolder.class);

	private final TaggedMetrics metrics;
	private final Callable<Result<T>> callable;
	private final Function<Long, Result<T>> initialFactory;
	private final Function<Throwable, Result<T>> exceptionFactory;
	private final OpenMetricsType openMetricsType;
	private final long createdMillis;
	private final AtomicInteger runCount;
	private Result<T> lastResult;
	private long timeoutNanos;
	private Future<?> future;
	private final ResultHistory<T> history;

	/**
	 * Constructor for a new {@link MetricsHolder} holding a given {@link HealthCheck}, {@link Counter}, or {@link Gauge}.
	 * 
	 * @param metrics
	 *            The base metrics that is executed
	 * @param keepResultsSeconds
	 *            The number of seconds for which the history should keep results to gather {@link Histogram}s and {@link Summary}s,
	 *            primarily.
	 * @param callable
	 *            The callable to calc the metrics' result.
	 * @param initialFactory
	 *            A factory to get an initial result, before the first {@link Future} is executed.
	 * @param exceptionFactory
	 *            A factory that is called to return the result if the callable throws an exception.
	 */
	protected MetricsHolder(TaggedMetrics metrics, int keepResultsSeconds, Callable<Result<T>> callable,
			Function<Long, Result<T>> initialFactory, Function<Throwable, Result<T>> exceptionFactory,
			Function<Double, Result<T>> doubleFactory) {
		this.metrics = metrics;
		this.callable = callable;
		this.initialFactory = initialFactory;
		this.exceptionFactory = exceptionFactory;
		this.createdMillis = System.currentTimeMillis();
		this.runCount = new AtomicInteger();
		// The TTL is compared against System.nanoTime(), so milliseconds become nanoseconds, e.g.
		// 5000 ms gives 5,000,000,000 ns.
		this.timeoutNanos = this.metrics.getTTLMillis() * 1000000L;
		// Only summaries and histograms keep a history. The int seconds value is widened to long
		// before multiplying, so 900 s gives 900,000,000,000 ns without overflow.
		if (metrics instanceof Summary || metrics instanceof Histogram)
			history = new ResultHistory<T>(keepResultsSeconds * 1000000000L, doubleFactory);
		else
			history = null;
		OpenMetricsType om;
		// The first match wins: a metric that is both a Summary and a Histogram is exported as a
		// summary. Health checks and anything else fall through to gauge.
		if (metrics instanceof Summary)
			om = OpenMetricsType.summary;
		else if (metrics instanceof Histogram)
			om = OpenMetricsType.histogram;
		else if (metrics instanceof Counter)
			om = OpenMetricsType.counter;
		else
			om = OpenMetricsType.gauge;
		openMetricsType = om;
	}

	public static MetricsHolder<HealthInfo> ofHealthCheck(HealthCheck hc, int keepResultsSeconds) {
		return new MetricsHolder<HealthInfo>(hc, keepResultsSeconds, () -> new HealthCheckResult(hc.call()), (interval) -> {
			// Health checks report WARN until the first scheduled run replaces this placeholder.
			return new HealthCheckResult(new HealthInfo(HealthStatus.WARN, "First execution in [" + interval + "s]..."));
		}, (e) -> {
			return new HealthCheckResult(e);
		}, (d) -> {
			return new HealthCheckResult(d == null ? null : HealthInfo.ofValue(d));
		});
	}

	public static MetricsHolder<Long> ofCounter(Counter ctr, int keepResultsSeconds) {
		// Counters and gauges pass no initial factory, so a scheduled one returns null from
		// getResult() until its first run completes.
		return new MetricsHolder<Long>(ctr, keepResultsSeconds, () -> {
			return new CounterResult(ctr.call());
		}, null, (e) -> {
			return new CounterResult(e);
		}, (d) -> {
			return new CounterResult(d == null ? null : d.longValue());
		});
	}

	public static MetricsHolder<Double> ofGauge(Gauge gauge, int keepResultsSeconds) {
		return new MetricsHolder<Double>(gauge, keepResultsSeconds, () -> {
			return new GaugeResult(gauge.call());
		}, null, (e) -> {
			return new GaugeResult(e);
		}, (d) -> {
			return new GaugeResult(d);
		});
	}

	@Override
	public TaggedMetrics getTaggedMetrics() {
		return metrics;
	}

	protected void putResult(Result<T> r) {
		// notifyAll() wakes runs that are waiting on a concurrent execution. The history is
		// updated outside the lock.
		synchronized (this) {
			this.lastResult = r;
			this.notifyAll();
		}
		if (this.history != null)
			this.history.putResult(r);
	}

	@Override
	public void run() {
		final Result<T> before;
		synchronized (this) {
			before = this.lastResult;
		}
		try {
			// Only the first concurrent caller executes the callable. Later callers wait up to 60
			// s for putResult(), unless it has stored a result since they came, and then return
			// without a result of their own. The finally block decrements the count on every path.
			if (runCount.incrementAndGet() == 1) {
				long startNanos = System.nanoTime();
				Result<T> r;
				try {
					r = callable.call();
				} catch (Exception e) {
					log.error("Caught exception executing [{}]", metrics.getId(), e);
					r = exceptionFactory.apply(e);
				}
				// The duration is recorded for failed calls too, because every run stores a
				// result.
				r.calculateDuration(startNanos);
				putResult(r);
			} else {
				log.warn("Concurrent execution of metrics [{}] detected, waiting for primary exection.",
						metrics.getClass().getName());
				synchronized (this) {
					if (this.lastResult == before)
						this.wait(60000);
				}
			}
		} catch (InterruptedException e) {
			log.warn("Wait for concurrent execution of metrics [{}] has been interrupted.", metrics.getClass().getName(), e);
			return;
		} finally {
			runCount.decrementAndGet();
		}
	}

	public boolean schedule(ScheduledExecutorService executorService) {
		if (metrics instanceof AsyncMetrics asyncMetrics) {
			long interval = asyncMetrics.getIntervalSeconds();
			// An interval of zero or less is not scheduled; getResult() then runs the metric
			// synchronously whenever the TTL has expired.
			if (interval > 0) {
				log.info("Scheduling metrics [{}] with interval [{}s].", metrics.getId(), interval);
				if (initialFactory != null)
					synchronized (this) {
						// The placeholder is set before scheduling, because the first run only
						// happens after one full interval.
						lastResult = initialFactory.apply(interval);
					}
				this.future = executorService.scheduleAtFixedRate(this, interval, interval, TimeUnit.SECONDS);
				return true;
			}
			log.info("Metrics [{}] with interval [{}s] with be executed synchronously.", metrics.getId(), interval);
		}
		return false;
	}

	public synchronized boolean isScheduled() {
		return future != null;
	}

	public synchronized void shutdown() {
		if (future != null) {
			// cancel(true) may interrupt a run in progress. Clearing the future makes getResult()
			// run the metric synchronously again.
			future.cancel(true);
			future = null;
		}
	}

	/**
	 * Get the current {@link Result}.
	 * 
	 * If there is at least one valid result AND the time to live has not yet expired, the last result is returned. If the TTL
	 * <strong>has</strong> expired, we execute the metrics immediately and re-set the TTL counter to the current instant.
	 * 
	 * @return The current {@link Result}.
	 */
	@Override
	public Result<T> getResult() {
		boolean doRun;
		synchronized (this) {
			// A TTL of zero makes every call run the metric. A scheduled metric never runs here,
			// even when its result is stale.
			doRun = this.future == null
					&& (this.lastResult == null || System.nanoTime() - this.lastResult.getNanoTime() >= timeoutNanos);
		}
		if (doRun) {
			// This runs outside the lock so that a slow callable does not block other readers, and
			// so that a waiting run can be woken by notifyAll().
			this.run();
		}
		synchronized (this) {
			return this.lastResult;
		}
	}

	@Override
	public OpenMetricsType getOpenMetricsType() {
		return openMetricsType;
	}

	@Override
	public long getCreatedMillis() {
		return createdMillis;
	}

	@Override
	public SortedMap<Double, Number> getSummary() {
		Summary s;
		if (metrics instanceof Summary)
			s = (Summary) metrics;
		else
			throw new UnsupportedOperationException("Cannot generate summary for non-summary metrics.");
		// The history is always present here, because the constructor creates it for every
		// Summary.
		return history.getSummary(s.getQuantiles());
	}

	@Override
	public SortedMap<Double, Integer> getHistogram() {
		Histogram h;
		if (metrics instanceof Histogram)
			h = (Histogram) metrics;
		else
			throw new UnsupportedOperationException("Cannot generate histogram for non-histogram metrics.");
		return history.getHistogram(h.getLEValues());
	}

	@Override
	public List<Result<T>> getHistory() {
		if (history == null)
			return null;
		return history.getHistory();
	}

}
