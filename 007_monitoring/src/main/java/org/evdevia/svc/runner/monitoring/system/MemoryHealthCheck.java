/*
 * Measures the heap in use as a percentage of the maximum heap and judges it with ThresholdCheck
 * against the warning and critical percentages.
 */
package org.evdevia.svc.runner.monitoring.system;

import java.util.List;

import org.evdevia.svc.api.monitoring.HealthCheck;
import org.evdevia.svc.api.monitoring.HealthInfo;
import org.evdevia.svc.api.util.SvcUtil;

/**
 * The heap in use, as a percentage of its maximum.
 */
public class MemoryHealthCheck implements HealthCheck {

	private final double warning;
	private final double critical;

	public MemoryHealthCheck(double warning, double critical) {
		this.warning = warning;
		this.critical = critical;
	}

	@Override
	public HealthInfo call() throws Exception {
		Runtime rt = Runtime.getRuntime();
		// In use is the committed heap minus its free part; example: 512 MiB in use with a 2 GiB
		// maximum gives 25.0 percent.
		long used = rt.totalMemory() - rt.freeMemory();
		long max = rt.maxMemory();
		return ThresholdCheck.of(100.0 * used / max, warning, critical,
				"Heap in use: " + SvcUtil.bytesHumanReadable(used) + " of " + SvcUtil.bytesHumanReadable(max));
	}

	@Override
	public String getId() {
		return "system.memory";
	}

	@Override
	public String getDescription() {
		return "Check the heap in use against its maximum.";
	}

	@Override
	public List<String> getTags() {
		return List.of("system", "memory");
	}
}
