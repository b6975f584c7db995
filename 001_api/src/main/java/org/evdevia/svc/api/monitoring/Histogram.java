/*
 * AsyncMetrics variant that also supplies an array of doubles through getLEValues.
 */
package org.evdevia.svc.api.monitoring;

public interface Histogram extends AsyncMetrics {

	public double[] getLEValues();

}
