package org.evdevia.svc.api.monitoring;

public interface AsyncMetrics {

	public long getIntervalSeconds();

	/**
	 * The maximum number of subsequent exceptions or timeouts before we
	 * discontinue this background job.
	 */
	public default int getMaxRetries() {
		// Default 0 allows no consecutive failures before the job is discontinued.
		return 0;
	}

}
