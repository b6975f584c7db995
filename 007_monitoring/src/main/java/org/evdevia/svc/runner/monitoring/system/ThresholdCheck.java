package org.evdevia.svc.runner.monitoring.system;

import java.util.Locale;

import org.evdevia.svc.api.monitoring.HealthInfo;
import org.evdevia.svc.api.monitoring.HealthStatus;

/**
 * The rule of the system checks that measure a percentage: at or above the critical percentage
 * CRITICAL, at or above the warning percentage WARN, else OK.
 */
final class ThresholdCheck {

	private ThresholdCheck() {
	}

	static HealthInfo of(double percent, double warning, double critical, String what) {
		HealthStatus status = percent >= critical ? HealthStatus.CRITICAL
				: percent >= warning ? HealthStatus.WARN : HealthStatus.OK;
		return new HealthInfo(status, String.format(Locale.ENGLISH, "%s (%.1f%%, warning at %.1f%%, critical at %.1f%%).",
				what, percent, warning, critical));
	}
}
