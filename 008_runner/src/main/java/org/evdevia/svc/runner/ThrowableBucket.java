/*
 * Keeps a bounded, newest-first history of errors for one owner. error formats an SLF4J message,
 * logs it and stores it through addThrowable, which drops the oldest entry once maxSize is
 * reached; getThrowables returns a copy.
 */
package org.evdevia.svc.runner;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.evdevia.svc.api.ThrowableInfo;
import org.slf4j.Logger;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

public class ThrowableBucket {
	private final int maxSize;
	private Deque<ThrowableInfo> throwables;
		
	public ThrowableBucket() {
		super();
		this.maxSize = Config.getThrowableHistorySize();
	}

	/**
	 * The deque is created lazily, so getThrowables returns null until the first error. With
	 * maxSize 3 and A, B, C added, it holds C, B, A; adding D drops A, leaving D, C, B.
	 */
	public synchronized void addThrowable(ThrowableInfo ti) {
		if (throwables == null) {
			throwables = new LinkedList<ThrowableInfo>();
		} else if (throwables.size() >= maxSize) {
			throwables.removeLast();
		}
		throwables.addFirst(ti);
	}
	
	public ThrowableInfo error(Logger logger, String msg, Object ... args) {
		// arrayFormat treats a trailing Throwable that has no placeholder as the throwable, which
		// is how the registry passes its caught exception.
		FormattingTuple fmt = MessageFormatter.arrayFormat(msg, args);
		logger.error(fmt.getMessage(), fmt.getThrowable());
		ThrowableInfo ti = new ThrowableInfo(fmt.getMessage(), fmt.getThrowable());
		addThrowable(ti);
		return ti;
	}
	
	public int getMaxSize() {
		return maxSize;
	}

	public synchronized List<ThrowableInfo> getThrowables() {
		return throwables == null ? null : new ArrayList<ThrowableInfo>(throwables); 
	}
}
