/*
 * Base component whose start builds a configuration listener from the subclass, tracks it, then
 * subscribes it to the configuration engine under the listener's own PID. Stop closes everything
 * tracked, both the listener and its subscription.
 */
package org.evdevia.svc.util.component;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ServiceContext;

public abstract class AbstractComponent extends ComponentSupport implements Component {
	protected abstract ConfigListener constructConfigListener(ServiceContext serviceContext);

	@Override
	public void start(ServiceContext serviceContext) throws Exception {
		ConfigurationEngine ce = serviceContext.getService(ConfigurationEngine.class).get();
		ConfigListener cl = constructConfigListener(serviceContext);
		addListener(cl);
		// the registration handle is closed together with all other listeners in stop()
		addListener(ce.listen(cl.getPid(), cl));
	}

	@Override
	public void stop(ServiceContext context) throws Exception {
		closeAllListeners();
	}
}
