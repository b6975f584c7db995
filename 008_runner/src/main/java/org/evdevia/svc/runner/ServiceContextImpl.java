/*
 * Bundles the runner's services in a map keyed by interface: the core singleton, the configuration
 * engine, the service registry and the component manager. start brings them up in that order and
 * stop tears them down from the component manager back to the configuration engine. Manipulator
 * jobs run on the core executor and are tracked by two counters under this object's monitor, so
 * synchronize can wait until no job is queued or running.
 */
package org.evdevia.svc.runner;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceContextImpl implements ServiceContext {

    private static final Logger log = LoggerFactory.getLogger(ServiceContextImpl.class);

    private final Map<Class<?>, Object> services;

    private final ConfigurationEngineImpl configurationEngine;

    private final ServiceRegistryImpl serviceRegistry;

    private final ComponentManagerImpl componentManager;

    /**
     * Number of manipulator jobs submitted to the Executor Service which have not
     * yet started.
     */
    private int submitted = 0;

    /**
     * Number of manipulator jobs currently running in the Executor Service.
     */
    private int counter = 0;

    public ServiceContextImpl() {
        super();
        services = new HashMap<>();
        services.put(CoreService.class, CoreServiceImpl.INSTANCE);
        configurationEngine = new ConfigurationEngineImpl();
        services.put(ConfigurationEngine.class, configurationEngine);
        serviceRegistry = new ServiceRegistryImpl();
        services.put(ServiceRegistry.class, serviceRegistry);
        componentManager = new ComponentManagerImpl();
        services.put(ComponentManager.class, componentManager);
    }

    @Override
    public <T> Optional<T> getService(Class<T> iface) {
        // Unchecked cast, sound because each entry is stored under the interface it implements;
        // lookups by an implementation class find nothing and give an empty Optional.
        return (Optional<T>) Optional.ofNullable(services.get(iface));
    }

    public void start() {
        configurationEngine.start(this);
        serviceRegistry.start(this);
        componentManager.startBootLayers(this);
    }

    public void startForTest(final InputStream configYaml, final String configResource) throws IOException {
        configurationEngine.loadTestYaml(this, configYaml, configResource);
        serviceRegistry.start(this);
        componentManager.startBootLayers(this);
    }

    public void stop(final int timeoutMillis) {
        componentManager.stopLayers(timeoutMillis);
        try {
            synchronize(timeoutMillis);
        } catch (InterruptedException | IllegalStateException e) {
            // Timeouts and interrupts are only logged, so the registry and configuration engine
            // are stopped even with jobs still pending.
            log.warn("Synchronization before serivce registry stop has been interrupted or timed out", e);
        }
        serviceRegistry.stop();
        configurationEngine.stop();
    }

    /**
     * Called at the start of every manipulator job executed in the Executor
     * Service.
     */
    protected void manipulatorStarted() {
        final int njobs;
        final int nsubmitted;
        synchronized (this) {
            // Both counters change in one lock, so counter plus submitted never drops to zero
            // while the job moves from queued to running.
            njobs = ++counter;
            nsubmitted = --submitted;
        }
        if (log.isDebugEnabled()) {
            log.debug("ServiceContextImpl.manipulatorStarted nsubmitted,njobs=[{},{}]", nsubmitted, njobs);
        }
    }

    /**
     * Called at the end of every manipulator job executed in the Executor
     * Service; wakes up waiting threads once no job is running anymore.
     */
    protected void manipulatorStopped() {
        synchronized(this) {
            final int njobs = --counter;
            if (log.isDebugEnabled()) {
                log.debug("ServiceContextImpl.manipulatorStopped njobs=[{}]", njobs);
            }
            if (njobs == 0) {
                notifyAll();
            }
        }
    }

    /**
     * Called whenever a manipulator job has been submitted to the Executor
     * Service.
     */
    protected void manipulatorScheduled() {
        final int nsubmitted;
        synchronized (this) {
            nsubmitted = ++submitted;
        }
        if (log.isDebugEnabled()) {
            log.debug("ServiceContextImpl.manipulatorScheduled nsubmitted=[{}]", nsubmitted);
        }
    }

    protected int waitForManipulatorDecrement(final long millis) throws InterruptedException {
        int njobs;
        synchronized (this) {
            njobs = counter + submitted;
            if (njobs != 0) {
                // Waits at most once; notifyAll fires only when counter reaches zero, so the
                // returned total can still include queued jobs and callers loop. With millis 0 the
                // wait has no limit.
                wait(millis);
            }
            njobs = counter + submitted;
        }
        if (log.isDebugEnabled()) {
            log.debug("ServiceContextImpl.waitForManipulatorDecrement njobs=[{}]", njobs);
        }
        return njobs;
    }

    @Override
    public void synchronize(final long timeoutMillis) throws InterruptedException {
        final long n0 = System.nanoTime();
        long remaining = timeoutMillis;
        int njobs;
        do {
            njobs = waitForManipulatorDecrement(remaining);
            if (njobs == 0) {
                return;
            }
            // Rounds remaining time up to whole milliseconds: with 1000 ms allowed and 400.2 ms
            // spent, 599,800,000 ns left plus 999,999 divided by 1,000,000 gives 600. Any positive
            // remainder yields at least 1, never 0, which would make the next wait unbounded.
            remaining = (timeoutMillis * 1000000L + n0 - System.nanoTime() + 999999L) / 1000000L;
        } while (remaining > 0);
        throw new IllegalStateException("Failed to synchronize internal jobs with [" + njobs
                + "] remaining after [" + timeoutMillis + "] milliseconds.");
    }

    @Override
    public void scheduleManipulator(final Runnable runnable) {
        // Counted before it is submitted, so the job can't start uncounted.
        manipulatorScheduled();
        // The finally block keeps counter balanced even when runnable throws.
        CoreServiceImpl.INSTANCE.getExecutorService().submit(() -> {
            try {
                manipulatorStarted();
                runnable.run();
            } finally {
                manipulatorStopped();
            }
        });
    }
}
