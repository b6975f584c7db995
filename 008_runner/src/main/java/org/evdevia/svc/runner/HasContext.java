/*
 * Holds a ServiceContext that can be set once per clearContext cycle: setContext throws while one
 * is held, getContext throws while none is, and all three methods share the instance monitor.
 */
package org.evdevia.svc.runner;

import org.evdevia.svc.api.ServiceContext;

public abstract class HasContext {

    private ServiceContext serviceContext;

    protected HasContext() {
        super();
    }

    protected synchronized void setContext(final ServiceContext svcCtxt) {
        if (serviceContext != null) {
            throw new IllegalStateException(getClass().getSimpleName() + " already initialized.");
        }
        this.serviceContext = svcCtxt;
    }

    protected synchronized void clearContext() {
        this.serviceContext = null;
    }

    protected synchronized ServiceContext getContext() {
        if (serviceContext == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " not initialized.");
        }
        return serviceContext;
    }

}
