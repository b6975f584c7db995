package org.evdevia.svc.api;

/**
 * The component state defines statistic and runtime information about a component.
 *
 */
public enum ComponentState {
	/**
	 * The component has been loaded but not yet started. This state is the initial state of every component.
	 */
	LOADED,
	/**
	 * The component is currently being initialized.
	 */
	STARTING,
	/**
	 * The component failed to start properly. This may be a retryable condition.
	 */
	START_FAILED,

	/**
	 * The component started successfully. This means that it was able to (re)aquire all necessary services and
	 * configuration data.
	 */
	STARTED,

	/**
	 * The component is currently being stopped.
	 */
	STOPPING,
	/**
	 * The component failed to stop properly. This may be a retryable condition.
	 */
	STOP_FAILED,
	/**
	 * The component has been properly stopped. The component may be started subsequently.
	 */
	STOPPED,
	/**
	 * The component has been informed about some general configuration change (but still needs a restart to reflect the
	 * changes)
	 */
	COMMITTED,
	/**
	 * The component has failed to handle a change in the configuration data previously supplied. Immediate restart of
	 * the component is recommended.
	 * 
	 * A component may exit w/o being started if it fails repeatedly to aquire dependand resources (like random unique
	 * ports) or analog serious error conditions.
	 */
	CONFIG_LISTENER_FAILED,
	/**
	 * The component has declared a conditional service but was not able to provide the service properly (e.g. galera not
	 * synced, DB not migrated, ...).
	 */
	SERVICE_LISTENER_FAILED,
}
