/*
 * Holds a Double gauge value or a failure, and is valid only when the value is present and not
 * NaN, which is also its numeric result.
 */
package org.evdevia.svc.runner.monitoring;

public class GaugeResult extends Result<Double> {
	public GaugeResult(Double result) {
		super(result);
	}

	public GaugeResult(Throwable e) {
		super(e);
	}

	@Override
	public boolean isValid() {
		return getResult() != null && ! getResult().isNaN();
	}

	@Override
	public Number getNumericResult() {
		return getResult();
	}
}
