/*
 * Read view of one running metric: its definition, latest result, OpenMetrics kind and creation
 * time, plus the summary, histogram and history built from its kept results.
 */
package org.evdevia.svc.runner.monitoring;

import java.util.List;
import java.util.SortedMap;

import org.evdevia.svc.api.monitoring.TaggedMetrics;

public interface IActiveMetrics<T extends Comparable<T>> {
	TaggedMetrics getTaggedMetrics();

	Result<T> getResult();

	OpenMetricsType getOpenMetricsType();

	long getCreatedMillis();

	SortedMap<Double, Number> getSummary();

	SortedMap<Double, Integer> getHistogram();

	List<Result<T>> getHistory();
}
