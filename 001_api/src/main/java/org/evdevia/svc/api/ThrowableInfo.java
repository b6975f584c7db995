package org.evdevia.svc.api;

/**
 * An error recorded with its message and the time it was recorded.
 */
public class ThrowableInfo {
	private final String message;
	private final Throwable throwable;
	private final long timestamp;

	public ThrowableInfo(String message, Throwable throwable) {
		this.message = message;
		this.throwable = throwable;
		this.timestamp = System.currentTimeMillis();
	}

	public String getMessage() {
		return message;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	/**
	 * Epoch milliseconds of construction.
	 */
	public long getTimestamp() {
		return timestamp;
	}
}
