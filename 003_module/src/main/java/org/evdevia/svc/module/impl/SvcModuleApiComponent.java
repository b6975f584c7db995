package org.evdevia.svc.module.impl;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.module.api.PluginDescription;
import org.evdevia.svc.module.api.PluginService;

public class SvcModuleApiComponent extends ComponentSupport implements Component {

    /**
     * One service per component, so its plugin map lives only as long as this component object.
     */
    private final PluginServiceImpl pluginService = new PluginServiceImpl();

    public SvcModuleApiComponent() {
    }

    @Override
    public void start(ServiceContext context) throws Exception {
        // On start, binds and unbinds of PluginDescription entries from the registry are fed to
        // the plugin service. The component manager is then committed if one is present, and the
        // service is published as PluginService under "svc-module-api". Stop closes those
        // listeners and withdraws the published services.
        final ServiceRegistry registry = context.getService(ServiceRegistry.class).get();

        addListener(registry.listenAll(PluginDescription.class, pluginService::pluginBound,
                pluginService::pluginUnbound));

        context.getService(ComponentManager.class).ifPresent(ComponentManager::commit);

        addService(registry, "svc-module-api", PluginService.class, pluginService);
    }

    @Override
    public void stop(ServiceContext context) throws Exception {
        final ServiceRegistry registry = context.getService(ServiceRegistry.class).get();

        closeAllListeners();
        removeAllServices(registry);
    }
}
