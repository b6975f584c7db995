/*
 * Registers a JdbcCommands command set under the name "jdbc" when the component starts, and
 * removes it when the component stops. start takes the core service, registry and component
 * manager from the service context. It builds the commands from the first two, registers them,
 * then calls commit on the manager.
 */
package org.evdevia.svc.runner.jdbc.cmd;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServicePriority;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.cmd.CommandSet;

@ServicePriority(11)
public class JdbcCmdComponent implements Component {

    @Override
    public void start(ServiceContext svcCtxt) throws Exception {
        CoreService coreService = svcCtxt.getService(CoreService.class).get();
        ServiceRegistry serviceRegistry = svcCtxt.getService(ServiceRegistry.class).get();
        ComponentManager componentManager = svcCtxt.getService(ComponentManager.class).get();
        
        JdbcCommands jdbcCommands = new JdbcCommands(coreService, serviceRegistry);
        // The name and CommandSet type used here must match the key that stop removes.
        serviceRegistry.addService("jdbc", CommandSet.class, jdbcCommands);
        componentManager.commit();
    }

    @Override
    public void stop(ServiceContext svcCtxt) throws Exception {
        ServiceRegistry serviceRegistry = svcCtxt.getService(ServiceRegistry.class).get();
        serviceRegistry.removeService("jdbc", CommandSet.class);
    }
}
