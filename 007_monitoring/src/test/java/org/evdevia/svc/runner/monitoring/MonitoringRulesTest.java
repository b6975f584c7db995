package org.evdevia.svc.runner.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;

import org.evdevia.svc.api.ComponentInfo;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentState;
import org.evdevia.svc.api.ModuleInfo;
import org.evdevia.svc.api.monitoring.HealthCheck;
import org.evdevia.svc.api.monitoring.HealthInfo;
import org.evdevia.svc.api.monitoring.HealthStatus;
import org.evdevia.svc.runner.monitoring.system.ComponentsHealthCheck;
import org.evdevia.svc.runner.monitoring.system.MemoryHealthCheck;
import org.junit.jupiter.api.Test;

class MonitoringRulesTest {

	private static ComponentInfo component(String name, ComponentState state) {
		return new ComponentInfo(name, 1, state, new ModuleInfo("l", "m", Optional.empty(), Optional.empty()), null);
	}

	@Test
	void componentStatesMapToHealth() throws Exception {
		ComponentManager cm = (ComponentManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentManager.class }, (p, m, a) -> List.of(component("a", ComponentState.COMMITTED),
						component("b", ComponentState.STOPPED), component("c", ComponentState.START_FAILED)));
		HealthInfo info = new ComponentsHealthCheck(cm).call();
		assertEquals(HealthStatus.CRITICAL, info.getStatus());
		assertEquals("Components [1 CRITICAL/1 WARN/1 OK]: Component [c] of layer [l] is START_FAILED.", info.getExplanation());
	}

	@Test
	void thresholdsAreInclusive() throws Exception {
		assertEquals(HealthStatus.CRITICAL, new MemoryHealthCheck(0, 0).call().getStatus());
		assertEquals(HealthStatus.WARN, new MemoryHealthCheck(0, 100).call().getStatus());
		assertEquals(HealthStatus.OK, new MemoryHealthCheck(100, 100).call().getStatus());
	}

	@Test
	void failingChecksGiveTheHealthOfTheirException() {
		IOException e = new IOException("down");
		HealthCheck failing = (HealthCheck) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HealthCheck.class },
				(p, m, a) -> {
					if (m.getName().equals("call"))
						throw e;
					return m.getName().equals("getTTLMillis") ? 0L : null;
				});
		Result<HealthInfo> r = MetricsHolder.ofHealthCheck(failing, 10).getResult();
		assertEquals(HealthStatus.CRITICAL, r.getResult().getStatus());
		assertEquals(e, r.getException());
		assertEquals(0.0, r.getNumericResult());
		assertFalse(new HealthCheckResult(new Error()).isValid());
	}
}
