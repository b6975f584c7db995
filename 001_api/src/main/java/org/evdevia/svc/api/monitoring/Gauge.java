/*
 * Metric that produces a Double when called, identified and cached through TaggedMetrics.
 */
package org.evdevia.svc.api.monitoring;

import java.util.concurrent.Callable;

public interface Gauge extends Callable<Double>, TaggedMetrics {
}
