package org.evdevia.svc.api;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Exposes the configuration directory, shared executor services and secret lookup by prefix, tag
 * and key.
 */
public interface CoreService {

	public Path getEtcDir();
	
	/**
	 * An executor service. The purpose is to put it to use in tasks.
	 */
	public ExecutorService getExecutorService();
	
	/**
	 * A scheduled executor service.
	 */
	public ScheduledExecutorService getScheduledExecutorService();
	
	public String getSecret(String prefix, String tag, String key);
	
}
