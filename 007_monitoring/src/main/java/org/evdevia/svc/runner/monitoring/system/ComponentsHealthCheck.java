/*
 * Lists the components of the component manager, turns the state of each into a health status, and
 * combines one entry per component with HealthInfoWithLog.ofLog under the name "Components".
 * MonitoringRulesTest shows that the worst entry decides the overall status and that the
 * explanation counts the entries of each status.
 */
package org.evdevia.svc.runner.monitoring.system;

import java.util.ArrayList;
import java.util.List;

import org.evdevia.svc.api.ComponentInfo;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.monitoring.HealthCheck;
import org.evdevia.svc.api.monitoring.HealthInfo;
import org.evdevia.svc.api.monitoring.HealthInfoWithLog;
import org.evdevia.svc.api.monitoring.HealthStatus;

/**
 * One entry per component: started or committed is OK, a failed state CRITICAL, any other state
 * WARN.
 */
public class ComponentsHealthCheck implements HealthCheck {

	private final ComponentManager componentManager;

	public ComponentsHealthCheck(ComponentManager componentManager) {
		this.componentManager = componentManager;
	}

	@Override
	public HealthInfo call() throws Exception {
		List<HealthInfo> log = new ArrayList<>();
		for (ComponentInfo ci : componentManager.listComponents()) {
			// The failed states give CRITICAL; default covers every other state, so for example
			// STOPPED gives WARN.
			final HealthStatus status = switch (ci.getState()) {
				case STARTED, COMMITTED -> HealthStatus.OK;
				case START_FAILED, STOP_FAILED, CONFIG_LISTENER_FAILED, SERVICE_LISTENER_FAILED -> HealthStatus.CRITICAL;
				default -> HealthStatus.WARN;
			};
			// Each entry names the component, the layer of its module and its state, so the worst
			// entry can be traced to its layer.
			log.add(new HealthInfo(status, "Component [" + ci.getName() + "] of layer [" + ci.getModule().getLayer()
					+ "] is " + ci.getState() + "."));
		}
		return HealthInfoWithLog.ofLog("Components", log);
	}

	@Override
	public String getId() {
		return "system.components";
	}

	@Override
	public String getDescription() {
		return "Check the states of all components.";
	}

	@Override
	public List<String> getTags() {
		return List.of("system", "components");
	}
}
