/*
 * Base for config listeners that rebuild their setup from scratch on each configuration. Accept
 * tears down earlier listeners and services, turns the wrapper into a typed config through
 * fetchConfig, and lets setupBasedOnConfig register new ones against the shared service registry.
 * Service watches added through addListener are tracked, so the next close drops them too.
 */
package org.evdevia.svc.util.component;

import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConfigListener<C> extends ComponentSupport implements ConfigListener {

	private static final Logger log = LoggerFactory.getLogger(AbstractConfigListener.class);
	protected ServiceContext serviceContext;
	protected ServiceRegistry serviceRegistry;

	protected abstract C fetchConfig(ConfigWrapper cw);

	protected abstract void setupBasedOnConfig(ServiceRegistry serviceRegistry, C config);

	public AbstractConfigListener(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
		// Looked up once, so the registry must already exist when this listener is constructed.
		this.serviceRegistry = this.serviceContext.getService(ServiceRegistry.class).get();
	}

	public ServiceRegistry getServiceRegistry() {
		return serviceRegistry;
	}

	protected <T> void addListener(String key, Class<T> iface, ServiceListener<T> serviceListener) {
		// Each callback passes this listener along, so a handler can tell which configuration owns
		// the change.
		addListener(serviceRegistry.listen(key, iface, service -> serviceListener.handleAdd(this, service),
			service -> serviceListener.handleRemove(this, service)));
	}

	/**
	 * We might consider overriding this method in case we are sure we did not close (and will not close) business logics from other
	 * {@link ConfigWrapper}
	 */
	@Override
	public void accept(ConfigWrapper configWrapper) {
		// Without this teardown, a second configuration would stack its services on top of the
		// first one's.
		this.close();

		C config = fetchConfig(configWrapper);
		setupBasedOnConfig(serviceRegistry, config);
	}


	/**
	 * Remove all services registered by derived classes
	 */
	@Override
	public synchronized void closeBusinessLogics() {
		if (log.isDebugEnabled())
			log.debug("ConfigListener services for PID [" + this.getPid() + "] have been shut down.");
		removeAllServices(serviceRegistry);
	}

	@Override
	public void close() {
		closeAllListeners();
		closeBusinessLogics();
	}


}
