/*
 * AsyncMetrics variant that also supplies its quantiles as an array of doubles.
 */
package org.evdevia.svc.api.monitoring;

public interface Summary extends AsyncMetrics {

	public double[] getQuantiles();

}
