/*
 * Measures the system load average of the last minute against the number of processors, as a
 * percentage judged by ThresholdCheck against the warning and critical percentages.
 */
package org.evdevia.svc.runner.monitoring.system;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.List;
import java.util.Locale;

import org.evdevia.svc.api.monitoring.HealthCheck;
import org.evdevia.svc.api.monitoring.HealthInfo;
import org.evdevia.svc.api.monitoring.HealthStatus;

/**
 * The system load average of the last minute per processor, as a percentage.
 */
public class CPUHealthCheck implements HealthCheck {

	private final double warning;
	private final double critical;

	public CPUHealthCheck(double warning, double critical) {
		this.warning = warning;
		this.critical = critical;
	}

	@Override
	public HealthInfo call() throws Exception {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		double load = os.getSystemLoadAverage();
		// getSystemLoadAverage returns a negative value when the platform cannot provide a load
		// average, and then no percentage is computed.
		if (load < 0) {
			return new HealthInfo(HealthStatus.HEALTH_CHECK_ERROR, "The system load average is not available.");
		}
		int n = os.getAvailableProcessors();
		// Example: a load of 3.0 on 4 processors gives 75.0 percent, which with warning 70 and
		// critical 90 is WARN; Locale.ENGLISH keeps the decimal separator a dot.
		return ThresholdCheck.of(100.0 * load / n, warning, critical,
				String.format(Locale.ENGLISH, "System load %.2f on %d processors", load, n));
	}

	@Override
	public String getId() {
		return "system.cpu";
	}

	@Override
	public String getDescription() {
		return "Check the system load per processor.";
	}

	@Override
	public List<String> getTags() {
		return List.of("system", "cpu");
	}
}
