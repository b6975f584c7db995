/*
 * Metric kinds; MetricsHolder falls back to gauge for anything else.
 */
package org.evdevia.svc.runner.monitoring;

public enum OpenMetricsType {
	counter, gauge, histogram, summary;
}
