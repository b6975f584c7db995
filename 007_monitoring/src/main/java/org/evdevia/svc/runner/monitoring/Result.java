/*
 * Holds one timed outcome of a measurement: a value, a throwable or both, stamped at construction
 * with a monotonic nanosecond reading and a wall-clock millisecond reading. Subclasses decide
 * whether it is valid and how it reads as a number. Ordering, equality and hashing use only the
 * value and the nanosecond stamp.
 */
package org.evdevia.svc.runner.monitoring;

public abstract class Result<T extends Comparable<T>> implements Comparable<Result<T>> {
	private final long nanoTime;
	private final long epochMillis;
	private final T result;
	private final Throwable exception;
	/**
	 * Stays null until calculateDuration is called.
	 */
	private Long nanosDuration;

	public Result(T result) {
		// The nanosecond stamp drives ordering, equality and duration; the millisecond stamp is
		// only reported.
		nanoTime = System.nanoTime();
		epochMillis = System.currentTimeMillis();
		this.result = result;
		this.exception = null;
	}

	public Result(Throwable exception) {
		nanoTime = System.nanoTime();
		epochMillis = System.currentTimeMillis();
		this.result = null;
		this.exception = exception;
	}

	public Result(T result, Throwable exception) {
		nanoTime = System.nanoTime();
		epochMillis = System.currentTimeMillis();
		this.result = result;
		this.exception = exception;
	}

	public long getNanoTime() {
		return nanoTime;
	}

	public long getEpochMillis() {
		return epochMillis;
	}

	public T getResult() {
		return result;
	}

	public Throwable getException() {
		return exception;
	}
	
	public abstract boolean isValid();
	
	public abstract Number getNumericResult();

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (nanoTime ^ (nanoTime >>> 32));
		result = prime * result + ((this.result == null) ? 0 : this.result.hashCode());
		return result;
	}
	
	public void calculateDuration(long startNanos) {
		// Start 1000 and stamp 1500 give 500; a second call overwrites the duration.
		nanosDuration = nanoTime - startNanos;
	}

	public Long getNanosDuration() {
		return nanosDuration;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Exception, epoch time and duration are not compared, matching hashCode.
		Result other = (Result) obj;
		if (nanoTime != other.nanoTime)
			return false;
		if (result == null) {
			if (other.result != null)
				return false;
		} else if (!result.equals(other.result))
			return false;
		return true;
	}

	@Override
	public int compareTo(Result<T> o) {
		int r;
		// Null values sort before any non-null value, and equal values fall back to the stamp, so
		// a sorted set keeps equal values taken at different times.
		if (result == null) {
			r = o.getResult() == null ? 0 : -1;
		} else {
			if (o.getResult() == null)
				r = 1;
			else
				r = result.compareTo(o.getResult());
		}
		if (r != 0)
			return r;
		// Comparing the difference rather than the raw stamps follows how System.nanoTime readings
		// are meant to be compared.
		return Long.signum(nanoTime - o.getNanoTime());
	}

	@Override
	public String toString() {
		return "Result [nanoTime=" + nanoTime + ", epochMillis=" + epochMillis + ", result=" + result + ", exception="
				+ exception + ", nanosDuration=" + nanosDuration + "]";
	}

}
