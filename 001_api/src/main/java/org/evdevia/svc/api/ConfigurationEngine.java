package org.evdevia.svc.api;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public interface ConfigurationEngine {
	/**
	 * Create a configuration listener which is called whenever one of the configuration pids is changed. An {@link AutoCloseable} is
	 * returned which must be closed, when the listener should be removed again.
	 * 
	 * @param pids  the pids which the listener wants to listen too.
	 * @param listener the consumer which receives the configuration.
	 * @return an autocloseable which removes the listener, once it is closed. If multiple pids are configured, all pids in the list will refer
	 *   to the same listener instance.
	 */
	AutoCloseable listen(String pids, Consumer<ConfigWrapper> listener);
	
	List<ConfigPidInfo> listPids();
	
	/**
	 * Reads the current configuration of one pid without registering a listener. An empty Optional
	 * means there is nothing for that pid.
	 */
	Optional<ConfigWrapper> getPid(String pid);
}
