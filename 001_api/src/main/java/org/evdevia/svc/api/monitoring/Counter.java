/*
 * Metric that produces a Long when called, identified and cached through TaggedMetrics.
 */
package org.evdevia.svc.api.monitoring;

import java.util.concurrent.Callable;

public interface Counter extends Callable<Long>, TaggedMetrics {
}
