package org.evdevia.svc.api;

/**
 * A component may expose services in its start method, but should aquire services only lazily. If a component cannot be
 * stopped (reliably) by definition it shall execute a System.exit() however it gracefully decides to fail.
 */
public interface Component {
	/**
	 * Any exception thrown while starting propagates to the caller of start.
	 */
	void start(ServiceContext ctx) throws Exception;

	void stop(ServiceContext ctx) throws Exception;
}
