package org.evdevia.svc.api;

import java.util.List;

/**
 * Information objects that carry the errors recorded for their subject, newest first.
 */
public interface HasThrowableInfos {
	/**
	 * May be null when nothing has been recorded.
	 */
	List<ThrowableInfo> getThrowables();
}
