/*
 * Holds a Long counter value or a failure, and is valid only when a value is present, which is
 * also its numeric result.
 */
package org.evdevia.svc.runner.monitoring;

public class CounterResult extends Result<Long> {
	public CounterResult(Long result) {
		super(result);
	}

	public CounterResult(Throwable e) {
		super(e);
	}

	@Override
	public boolean isValid() {
		return getResult() != null;
	}

	@Override
	public Number getNumericResult() {
		return getResult();
	}
}
