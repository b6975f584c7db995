/*
 * Keeps a sliding time window of results in two indexes: a map by nanosecond stamp holding every
 * result, and a value-sorted set holding only valid ones. Each put first evicts entries older than
 * the new result's stamp minus the retention. Histogram and quantile queries then read the value
 * index. Every public method locks the instance, so both indexes change together.
 */
package org.evdevia.svc.runner.monitoring;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

public class ResultHistory<T extends Comparable<T>> {
	private final long retentionNanos;
	/**
	 * Turns a bucket bound into a Result that can be compared against the stored ones.
	 */
	private final Function<Double, Result<T>> doubleFactory;
	private SortedMap<Long, Result<T>> resultsByNanoTime;
	private SortedSet<Result<T>> resultsByValue;

	
	public ResultHistory(long retentionNanos, Function<Double, Result<T>> doubleFactory) {
		this.retentionNanos = retentionNanos;
		this.doubleFactory = doubleFactory;
		resultsByNanoTime = new TreeMap<Long, Result<T>>();
		resultsByValue = new TreeSet<Result<T>>();
	}

	public synchronized void putResult(Result<T> r) {
		// The window is anchored at the newest result, not the clock: with retention 10, a stamp
		// of 100 drops every entry stamped below 90.
		long watermark = r.getNanoTime() - retentionNanos;
		SortedMap<Long, Result<T>> head = resultsByNanoTime.headMap(watermark);
		resultsByValue.removeAll(head.values());
		head.clear();
		resultsByNanoTime.put(r.getNanoTime(), r);
		if (r.isValid())
			resultsByValue.add(r);
	}

	public synchronized List<Result<T>> getHistory() {
		return new ArrayList<Result<T>>(resultsByNanoTime.values());
	}
	
	public synchronized SortedMap<Double, Integer> getHistogram(double[] leValues) {
		SortedMap<Double, Integer> ret = new TreeMap<Double, Integer>();
		for (double le : leValues) {
			// Counts are cumulative. A stored value equal to the bound still counts when it is
			// stamped before the probe, because ties are broken by stamp.
			ret.put(le, resultsByValue.headSet(doubleFactory.apply(le)).size());
		}
		// The infinite bucket counts every valid result.
		ret.put(Double.POSITIVE_INFINITY, resultsByValue.size());
		return ret;
	}

	public synchronized SortedMap<Double, Number> getSummary(double[] quantiles) {
		SortedMap<Double, Number> ret = new TreeMap<Double, Number>();
		if (quantiles == null || quantiles.length <= 0)
			throw new IllegalArgumentException("Wee need to caclulate at least one quantile.");
		int iq = 0;
		int ir = 0;
		double q = quantiles[iq];
		// With no valid results the loop never runs and an empty map is returned.
		double lastRank = resultsByValue.size() - 1d;
		for (Result<T> r : resultsByValue) {
			// Quantiles must ascend. Each takes the first result whose rank ir / lastRank reaches
			// it: with 5 results q=0.5 takes the third value and q=1 the fifth, and with one result
			// every quantile takes it.
			while (ir >= q * lastRank) {
				ret.put(q, r.getNumericResult());
				iq++;
				if (iq >= quantiles.length)
					return ret;
				q = quantiles[iq];
			}
			ir++;
		}
		return ret;
	}

}
