/**
 * Exports the plugin API and offers SvcModuleApiComponent as a loadable Component.
 */
module org.evdevia.svc.module.api {
    requires org.evdevia.svc.api;
    requires org.slf4j;
    
    exports org.evdevia.svc.module.api;
    
    provides org.evdevia.svc.api.Component with org.evdevia.svc.module.impl.SvcModuleApiComponent;
}
