package org.evdevia.svc.api;

import java.util.List;

/**
 * The component manager gives access to information and control of the component hierarchy.
 */
public interface ComponentManager {

	/**
	 * List information about all component layers of the system.
	 * 
	 * @return an unmodifiable list of information objects.
	 */
	List<ComponentLayerInfo> listLayers();

	/**
	 * List information about all modules in all layers of the system.
	 * 
	 * @return an unmodifiable list of module information objects.
	 */
	List<ModuleInfo> listModules();

	/**
	 * List information about all modules in a particular layer of the system.
	 * 
	 * @param layerName the name of the layer to list the modules of.
	 * @return a unmodifiable, ordered list of module information objects
	 */
	List<ModuleInfo> listModules(String layerName);

	/**
	 * Return information about all components declared in all modules of the system.
	 * 
	 * @return an unmodifiable list of information objects.
	 */
	List<ComponentInfo> listComponents();

	/**
	 * Return information about the components declared in a particular module
	 * 
	 * @param moduleName the name of the module to look up components of
	 * @return a unmodifiable, ordered list of components
	 */
	List<ComponentInfo> listComponents(String moduleName);

	/**
	 * Force a (re)start of the named components. If the named components have not been loaded, this method shall throw
	 * an exception. If configuration of the components is still in place, the components shall immediatly be started,
	 * otherwise the startup sequence shall be delayed until a configuration is set.
	 * 
	 * It is an error to start components which have already been started except with the same configuration settings (an
	 * exception will be thrown instead).
	 * 
	 * @param componentName the name of the component to start. Shall be a comma separated list of simple component
	 *        names, configurations shall be set individually.
	 */
	void startComponent(String componentName);

	/**
	 * Initiate a stop of the named component. A component can be stopped once a startComponent() call has been issued
	 * for the component and the component startup code has concluded. Components can also be stopped while waiting for
	 * configuration data.
	 * 
	 * 
	 * @param componentName componentName the name of the component to stop. Wildcards * and ? are allowed. If a
	 *        component initialization has started, this call shall wait for the start to conclude before initiating the
	 *        shutdown. If a component is currently waiting for initialization, the method shall return immediately.
	 */
	void stopComponent(String componentName);

	/**
	 * Reconfigure a complete layer of components by repeated stop and start invocations with a defined wait condition.
	 */
	void reloadLayer(String layerName, long timeout);

	/**
	 * Inject information about an exception that occured during delivery of configuration data.
	 * 
	 * @param ti a throwable info object describing the exception thrown by the component registry.
	 */
	void recordConfigException(ThrowableInfo ti);

	/**
	 * Inject information about an exception occuring during access to or availability of a service.
	 * 
	 * @param ti A throwable info object describing the exception.
	 */
	void recordServiceException(ThrowableInfo ti);

	/**
	 * Commit all changes done since previous begin/commit block.
	 */
	void commit();
}
