/*
 * Wraps one loaded component with its priority and a lifecycle state machine guarded by the
 * holder's own monitor. The start and stop tasks call starting or stopping from their worker
 * thread, then one matching completion method. Each completion method clears the recorded thread
 * and wakes threads blocked in stopTransition. An illegal transition throws IllegalStateException
 * and leaves the state unchanged. Holders sort by priority, then by module name, module version
 * and class name, which gives the start order and the reverse stop order of a layer.
 */
package org.evdevia.svc.runner;

import java.lang.module.ModuleDescriptor;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Consumer;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentState;
import org.evdevia.svc.api.ServicePriority;

public class ComponentHolder extends ThrowableBucket implements Comparable<ComponentHolder>{

    private final Component component; // immutable
    private final int priority; // immutable
    private ComponentState state; // never null, mutable protected by lock on this
    /**
     * The thread currently running a start or stop of this component, or null when no transition
     * is in progress; stopTransition interrupts it.
     */
    private Thread transitionThread;

    public ComponentHolder(Component component, int priority) {
        this.component = component;
        this.priority = priority;
        this.state = ComponentState.LOADED;
    }

    public ComponentHolder(Component component, ServicePriority priority) {
        // A component without a ServicePriority annotation gets the default priority.
        this(component, priority != null ? priority.value() : ServicePriority.DEFAULT_PROIRITY);
    }

    public Component getComponent() {
        return component;
    }

    public String getClassName() {
        return component.getClass().getName();
    }

    public String getModuleName() {
        return component.getClass().getModule().getName();
    }

    public String getModuleNameAndVersion() {
        return component.getClass().getModule().getDescriptor().toNameAndVersion();
    }

    public Optional<ModuleDescriptor.Version> getModuleVersion() {
        return component.getClass().getModule().getDescriptor().version();
    }

    public int getPriority() {
        return priority;
    }

    public synchronized ComponentState getState() {
        return state;
    }

    /**
     * This method is not synchronized itself; every caller is a synchronized method, so state is
     * read and written under this holder's lock. Example: target STARTING with allowed LOADED,
     * STOPPED and STOP_FAILED succeeds from STOPPED but throws from STARTED.
     */
    protected void checkState(ComponentState target, ComponentState... allowed) {
        for( ComponentState a: allowed )
            if( state == a ) {
                this.state = target;
                return;
            }
        throw new IllegalStateException("Cannot switch from state [" + state + "] to [" + target + "] (allowed source states are " + Arrays.toString(allowed) + ").");
    }

    public synchronized void starting(Thread thread) {
        checkState(ComponentState.STARTING, ComponentState.LOADED, ComponentState.STOPPED, ComponentState.STOP_FAILED);
        this.transitionThread = thread;
    }

    public synchronized void started() {
        // A state that is already COMMITTED is left as it is rather than moved to STARTED, and
        // waiters are still woken.
        if( state != ComponentState.COMMITTED)
            checkState(ComponentState.STARTED, ComponentState.STARTING);
        this.transitionThread = null;
        notifyAll();
    }

    public synchronized void startFailed() {
        checkState(ComponentState.START_FAILED, ComponentState.STARTING);
        this.transitionThread = null;
        notifyAll();
    }

    public synchronized void stopping(Thread thread) {
        // START_FAILED is an allowed source, so a component whose start failed can still be
        // stopped. LOADED and STOPPED are not, so stopping a component that never started or has
        // already stopped throws.
        checkState(ComponentState.STOPPING,
                ComponentState.STARTED,
                ComponentState.START_FAILED,
                ComponentState.COMMITTED,
                ComponentState.CONFIG_LISTENER_FAILED,
                ComponentState.SERVICE_LISTENER_FAILED);
        this.state = ComponentState.STOPPING;
        this.transitionThread = thread;
    }

    public synchronized void stopped() {
        checkState(ComponentState.STOPPED, ComponentState.STOPPING);
        this.transitionThread = null;
        notifyAll();
    }

    public synchronized void stopFailed() {
        checkState(ComponentState.STOP_FAILED, ComponentState.STOPPING);
        this.transitionThread = null;
        notifyAll();
    }

    /**
     * Interrupts a running start or stop, then waits up to timeout milliseconds for a completion
     * method to notify; zero means no limit, as for Object.wait. The wait releases the lock so
     * that the notification can happen, and the state seen afterwards is returned. With no
     * transition running, it returns the current state at once.
     */
    public synchronized ComponentState stopTransition(long timeout, Consumer<String> callback) throws InterruptedException {
        if( transitionThread == null )
            return state;
        callback.accept("Stopping transition on [" + this + "].");
        transitionThread.interrupt();
        wait(timeout);
        callback.accept("Successfully stopped transition on [" + this + "].");
        return state;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((component == null)
            ? 0
            : component.hashCode());
        result = prime * result + priority;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ComponentHolder other = (ComponentHolder) obj;
        if (component == null) {
            if (other.component != null)
                return false;
        }
        else if (!component.equals(other.component))
            return false;
        if (priority != other.priority)
            return false;
        return true;
    }

    /**
     * A present version sorts after an absent one, and two absent versions compare equal; for
     * example, a versioned module against an unversioned one gives 1.
     */
    public static int compareVersion(Optional<ModuleDescriptor.Version> a, Optional<ModuleDescriptor.Version> b) {
        if( a.isPresent() ) {
            if( b.isPresent() )
                return a.get().compareTo(b.get());
            return 1;
        }
        else
            return b.isPresent() ? -1 : 0;
    }

    @Override
    public int compareTo(ComponentHolder o) {
        if( priority > o.getPriority() )
            return 1;
        if( priority < o.getPriority() )
            return -1;
        int ret = getModuleName().compareTo(o.getModuleName());
        if( ret != 0 )
            return ret;
        ret = compareVersion(getModuleVersion(), o.getModuleVersion());
        if( ret != 0 )
            return ret;
        return getClassName().compareTo(o.getClassName());
    }

    @Override
    public String toString() {
        return "ComponentHolder [component=" + getModuleNameAndVersion() + "/" + getClassName() + ", priority=" + priority + ", state=" + getState() + "]";
    }


}
