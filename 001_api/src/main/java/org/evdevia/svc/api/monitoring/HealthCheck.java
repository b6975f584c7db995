/*
 * Metric that produces a HealthInfo when called, identified and cached through TaggedMetrics.
 */
package org.evdevia.svc.api.monitoring;

import java.util.concurrent.Callable;

public interface HealthCheck extends Callable<HealthInfo>, TaggedMetrics {
}
