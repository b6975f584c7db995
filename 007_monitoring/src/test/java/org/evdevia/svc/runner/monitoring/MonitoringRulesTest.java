/*
 * Checks the monitoring rules with interfaces implemented through java.lang.reflect.Proxy
 * handlers. It covers how component states map to health, that threshold bounds are inclusive, the
 * health of a check that throws, a second caller of a running gauge, the quantiles of a result
 * history, and the tag index of the engine.
 */
package org.evdevia.svc.runner.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import org.evdevia.svc.api.ComponentInfo;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentState;
import org.evdevia.svc.api.ModuleInfo;
import org.evdevia.svc.api.monitoring.Gauge;
import org.evdevia.svc.api.monitoring.HealthCheck;
import org.evdevia.svc.api.monitoring.HealthInfo;
import org.evdevia.svc.api.monitoring.HealthStatus;
import org.evdevia.svc.runner.monitoring.system.ComponentsHealthCheck;
import org.evdevia.svc.runner.monitoring.system.MemoryHealthCheck;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

class MonitoringRulesTest {

	private static ComponentInfo component(String name, ComponentState state) {
		// Every component is in layer "l" and module "m" with version 1; only its name and state
		// vary.
		return new ComponentInfo(name, 1, state, new ModuleInfo("l", "m", Optional.empty(), Optional.empty()), null);
	}

	@Test
	void componentStatesMapToHealth() throws Exception {
		// The handler returns this list for any method, so listComponents yields one COMMITTED,
		// one STOPPED and one START_FAILED component.
		ComponentManager cm = (ComponentManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentManager.class }, (p, m, a) -> List.of(component("a", ComponentState.COMMITTED),
						component("b", ComponentState.STOPPED), component("c", ComponentState.START_FAILED)));
		HealthInfo info = new ComponentsHealthCheck(cm).call();
		assertEquals(HealthStatus.CRITICAL, info.getStatus());
		// One entry of each status: the START_FAILED one makes the whole CRITICAL and is the only
		// entry named in the explanation.
		assertEquals("Components [1 CRITICAL/1 WARN/1 OK]: Component [c] of layer [l] is START_FAILED.", info.getExplanation());
	}

	@Test
	void thresholdsAreInclusive() throws Exception {
		// Thresholds of 0 make any use CRITICAL, since every percentage is >= 0.
		assertEquals(HealthStatus.CRITICAL, new MemoryHealthCheck(0, 0).call().getStatus());
		// Warning 0 and critical 100 give WARN as long as the heap is not completely full.
		assertEquals(HealthStatus.WARN, new MemoryHealthCheck(0, 100).call().getStatus());
		// Both thresholds at 100 give OK below a full heap, which shows that only reaching a
		// bound, not passing it, changes the status.
		assertEquals(HealthStatus.OK, new MemoryHealthCheck(100, 100).call().getStatus());
	}

	@Test
	void failingChecksGiveTheHealthOfTheirException() {
		IOException e = new IOException("down");
		HealthCheck failing = (HealthCheck) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HealthCheck.class },
				(p, m, a) -> {
					if (m.getName().equals("call"))
						throw e;
					// getTTLMillis must return a long, because a null for a primitive return type
					// cannot be unboxed; other methods get null.
					return m.getName().equals("getTTLMillis") ? 0L : null;
				});
		Result<HealthInfo> r = MetricsHolder.ofHealthCheck(failing, 10).getResult();
		// The IOException of the failing check is turned into a CRITICAL health, kept as the
		// exception of the result, and its numeric value is 0.0.
		assertEquals(HealthStatus.CRITICAL, r.getResult().getStatus());
		assertEquals(e, r.getException());
		assertEquals(0.0, r.getNumericResult());
		// For an Error the health has a NaN value, so isValid returns false.
		assertFalse(new HealthCheckResult(new Error()).isValid());
	}

	@Test
	void aSecondCallerTakesTheResultStoredBeforeItWaits() throws Exception {
		CountDownLatch entered = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// call blocks until release is counted down, after it has signalled through entered that
		// the first caller is inside.
		Gauge gauge = (Gauge) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Gauge.class }, (p, m, a) -> {
			if (m.getName().equals("call")) {
				entered.countDown();
				release.await();
				return 1.0;
			}
			return m.getName().equals("getTTLMillis") ? 10L : null;
		});
		MetricsHolder<Double> holder = MetricsHolder.ofGauge(gauge, 10);
		Thread primary = new Thread(holder::getResult);
		primary.start();
		// The primary thread is now inside call, so the next getResult runs while the gauge is
		// still running.
		entered.await();
		// The second caller's warning of the concurrent run lets the primary store its result first.
		Logger logger = (Logger) LoggerFactory.getLogger(MetricsHolder.class);
		// Any log event of MetricsHolder releases the gauge and then waits for the primary thread
		// to end, so by the time the second caller goes on, the primary's result has been stored.
		AppenderBase<ILoggingEvent> appender = new AppenderBase<>() {
			@Override
			protected void append(ILoggingEvent event) {
				release.countDown();
				try {
					primary.join();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		appender.start();
		logger.addAppender(appender);
		try {
			long t0 = System.nanoTime();
			// The second caller must receive the primary's 1.0, and in less than 10 s, so it has
			// not waited on a run of its own.
			assertEquals(1.0, holder.getResult().getResult());
			assertTrue(System.nanoTime() - t0 < 10_000_000_000L);
		} finally {
			logger.detachAppender(appender);
		}
	}

	@Test
	void quantilesAndTagsOfHistoryAndEngine() {
		// A TTL of 10^12 keeps every result in the history for the whole test.
		ResultHistory<Double> history = new ResultHistory<>(1_000_000_000_000L, GaugeResult::new);
		history.putResult(new GaugeResult(3.0));
		// With one value, 3.0, both the median and the maximum are 3.0.
		assertEquals(Map.of(0.5, 3.0, 1.0, 3.0), history.getSummary(new double[] { 0.5, 1.0 }));
		for (double d : new double[] { 5, 1, 4, 2 })
			history.putResult(new GaugeResult(d));
		// The values 3, 5, 1, 4 and 2 sort to 1 to 5, so the 0.5 quantile is 3 and the 1.0
		// quantile is 5.
		assertEquals(Map.of(0.5, 3.0, 1.0, 5.0), history.getSummary(new double[] { 0.5, 1.0 }));

		// A health check registered again under its key leaves the old one's tags.
		HealthCheck hc = (HealthCheck) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HealthCheck.class },
				(p, m, a) -> m.getName().equals("getTags") ? List.of("t") : m.getName().equals("getTTLMillis") ? 10L : null);
		MonitoringEngine engine = new MonitoringEngine(null, 10);
		engine.addHealthCheck("k", hc);
		engine.addHealthCheck("k", hc);
		// After two registrations under "k", the tag "t" leads to exactly one health check, the
		// one now held under "k".
		assertEquals(List.of(engine.getHealthCheck("k")), engine.getByTag("t"));
	}
}
