package org.evdevia.svc.runner.monitoring;

import org.evdevia.svc.api.monitoring.HealthInfo;

/**
 * The result of a health check; its numeric value is the value of its status.
 */
public class HealthCheckResult extends Result<HealthInfo> {
	public HealthCheckResult(HealthInfo result) {
		super(result);
	}

	/**
	 * Holds the health of the exception, and the exception itself.
	 */
	public HealthCheckResult(Throwable e) {
		super(HealthInfo.ofException(e), e);
	}

	/**
	 * HEALTH_CHECK_ERROR has no numeric value (NaN), so it marks the result invalid.
	 */
	@Override
	public boolean isValid() {
		return getResult() != null && !Double.isNaN(getResult().getStatus().getValue());
	}

	@Override
	public Number getNumericResult() {
		return getResult() == null ? null : getResult().getStatus().getValue();
	}
}
