/*
 * Keeps services registered under an interface and a key, and tells listeners when services come
 * and go. addService and removeService update a two-level map from interface to key to holder
 * while holding the instance lock. Each matching per-key and per-interface listener is handed to
 * the context's scheduleManipulator, so listener code runs as queued tasks and not inline. listen
 * and listenAll first replay "added" for services already present; the AutoCloseable they return
 * unsubscribes and replays "removed" for whatever is still registered. Errors thrown by listeners
 * are kept on each service's holder and reported by listServices.
 */
package org.evdevia.svc.runner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceInfo;
import org.evdevia.svc.api.ServiceKey;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.ThrowableInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRegistryImpl extends HasContext implements ServiceRegistry {
    private final static Logger log = LoggerFactory.getLogger(ServiceRegistryImpl.class);

    /**
     * Wraps one registered service so that errors thrown by its listeners are recorded against it
     * through the inherited ThrowableBucket.
     */
    private final static class ServiceHolder<T> extends ThrowableBucket {
        private final T service;

        public ServiceHolder(T service) {
            this.service = service;
        }


        public T getService() {
            return service;
        }
    }

    /**
     * The inner value type is erased, and get and getOrCreate cast it back to the caller's T. This
     * holds because inner maps are created only in getOrCreate, keyed by that same class.
     */
    private final static class InstanceMap {
        // Concurrent map, so that we can add stuff during iteration.
        private final Map<Class<?>, Map<String, ?>> map = new ConcurrentHashMap<>();

        public InstanceMap() {
        }

        public Set<Class<?>> keySet() {
            return map.keySet();
        }

        @SuppressWarnings("unchecked")
        public <T> Map<String, ServiceHolder<T>> get(Class<T> iface) {
            // Returns null only if nothing was ever registered for the interface. Inner maps are
            // never removed, so an interface whose services were all removed yields an empty map.
            return (Map<String, ServiceHolder<T>>) map.get(iface);
        }

        @SuppressWarnings("unchecked")
        public <T> Map<String, ServiceHolder<T>> getOrCreate(Class<T> iface) {
            // computeIfAbsent creates the inner map atomically, so two concurrent first
            // registrations for one interface share the same map.
            return (Map<String, ServiceHolder<T>>) map.computeIfAbsent(iface,
                    k -> new ConcurrentHashMap<String, ServiceHolder<T>>());
        }
    }


    /**
     * Callbacks for every service of one interface; they receive the key as well as the service.
     */
    private final static class ClassListeners<T> {
        public final BiConsumer<String, T> added;
        public final BiConsumer<String, T> removed;

        public ClassListeners(BiConsumer<String, T> added, BiConsumer<String, T> removed) {
            super();
            this.added = added;
            this.removed = removed;
        }


    }

    /**
     * Callbacks for one key under one interface; they receive only the service.
     */
    private final static class InstanceListeners<T> {
        public final Consumer<T> added;
        public final Consumer<T> removed;

        public InstanceListeners(Consumer<T> added, Consumer<T> removed) {
            super();
            this.added = added;
            this.removed = removed;
        }


    }


    private final InstanceMap registry;
    /**
     * The listener lists are plain ArrayLists, so they are added to, removed from and iterated
     * only inside synchronized (this) blocks. Entries are never dropped, so every key or interface
     * ever looked up keeps a list, possibly an empty one.
     */
    private final ConcurrentHashMap<Class<?>, List<ClassListeners<?>>> classListeners;
    private final ConcurrentHashMap<ServiceKey<?>, List<InstanceListeners<?>>> instanceListeners;

    public ServiceRegistryImpl() {
        super();
        this.registry = new InstanceMap();
        this.classListeners = new ConcurrentHashMap<>();
        this.instanceListeners = new ConcurrentHashMap<>();
    }


    /**
     * Sets the context that the listener paths use to queue tasks and to look up ComponentManager;
     * stop clears it.
     */
    public void start(ServiceContext svcCtxt) {
        setContext(svcCtxt);
    }

    public void stop() {
        clearContext();
    }

    /**
     * Queues the listener instead of running it. Any Throwable it throws is logged and stored on
     * the service's holder, and passed to ComponentManager if one is registered, so one failing
     * listener does not stop the others.
     */
    private <T> void callClassListener(final ServiceKey<T> ikey, final ServiceHolder<T> service, final String label,
            final BiConsumer<String, T> listener) {
        getContext().scheduleManipulator(() -> {
            try {
                log.info("Calling '{}' class listener [{}] on {}", label, listener, ikey);
                listener.accept(ikey.getKey(), service.getService());
            } catch (Throwable e) {
                ThrowableInfo ti = service.error(log, "Error calling '{}' class listener [{}] on {}", label, listener, ikey, e);
                getContext().getService(ComponentManager.class).ifPresent(cm -> cm.recordServiceException(ti));
            }
        });
    }

    /**
     * Same as callClassListener, but the listener is given only the service, not its key.
     */
    private <T> void callInstanceListener(final ServiceKey<T> ikey, final ServiceHolder<T> service,
            final String label, final Consumer<T> listener) {
        getContext().scheduleManipulator(() -> {
            try {
                log.info("Calling '{}' listener [{}] on {}", label, listener, ikey);
                listener.accept(service.getService());
            } catch (Throwable e) {
                ThrowableInfo ti = service.error(log, "Error calling '{}' listener [{}] on {}", label, listener, ikey, e);
                getContext().getService(ComponentManager.class).ifPresent(cm -> cm.recordServiceException(ti));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> List<InstanceListeners<?>> getInstanceListeners(ServiceKey<T> ikey) {
        // Creates the list on first use, even from listen before any add, so a later addService
        // iterates the very list the subscriber was put in.
        return instanceListeners.computeIfAbsent(ikey, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private <T> List<ClassListeners<?>> getClassListeners(Class<T> iface) {
        return classListeners.computeIfAbsent(iface, k -> new ArrayList<>());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void addService(final String key, final Class<T> iface, final T service) {
        // These lookups run before the lock; getOrCreate leaves an inner map behind even if the
        // duplicate check below throws.
        final ServiceKey<T> ikey = new ServiceKey<>(key, iface);
        final Map<String, ServiceHolder<T>> iregistry = registry.getOrCreate(iface);
        final List<InstanceListeners<?>> ils = getInstanceListeners(ikey);
        final List<ClassListeners<?>> cls = getClassListeners(iface);
        synchronized (this) {
            // Checked under the lock, so a second add with the same key can't pass it too. A key
            // may be registered once per interface, so the same key under two interfaces is
            // allowed.
            if (iregistry.containsKey(key)) {
                throw new IllegalStateException("Duplicate " + ikey + " is already registered.");
            }
            // A fresh holder for each registration, so errors recorded for a removed service do
            // not carry over when the same key is registered again.
            ServiceHolder<T> h = new ServiceHolder<>(service);
            iregistry.put(key, h);
            log.info("Registered " + ikey);
            // Per-key listeners are queued before per-interface ones, all while the lock is still
            // held.
            for (InstanceListeners<?> il : ils) {
                InstanceListeners<T> til = (InstanceListeners<T>) il;
                callInstanceListener(ikey, h, "added", til.added);
            }
            for (ClassListeners<?> cl : cls) {
                ClassListeners<T> tcl = (ClassListeners<T>) cl;
                callClassListener(ikey, h, "added", tcl.added);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> boolean removeService(final String key, final Class<T> iface) {
        final ServiceKey<T> ikey = new ServiceKey<>(key, iface);
        // Uses get, not getOrCreate, so removing under an unknown interface creates nothing.
        final Map<String, ServiceHolder<T>> iregistry = registry.get(iface);
        if (iregistry == null) {
            log.warn("No service has been registered for interface [" + iface + "], will not call remove listeners.");
            return false;
        }
        final List<InstanceListeners<?>> ils = getInstanceListeners(ikey);
        final List<ClassListeners<?>> cls = getClassListeners(iface);
        synchronized (this) {
            // Removing under the lock makes check-and-remove atomic. If two callers remove the
            // same key, listeners are notified once and the second caller gets false.
            final ServiceHolder<T> service = iregistry.remove(key);
            if (service == null) {
                log.warn(ikey + " is not registered, will not call remove listeners.");
                return false;
            }
            log.info("Unregistered " + ikey);
            for (InstanceListeners<?> il : ils) {
                InstanceListeners<T> til = (InstanceListeners<T>) il;
                callInstanceListener(ikey, service, "removed", til.removed);
            }
            for (ClassListeners<?> cl : cls) {
                ClassListeners<T> tcl = (ClassListeners<T>) cl;
                callClassListener(ikey, service, "removed", tcl.removed);
            }
            return true;
        }
    }

    @Override
    public <T> Optional<T> getService(String key, Class<T> iface) {
        Map<String, ServiceHolder<T>> instances = registry.get(iface);
        if (instances != null) {
            ServiceHolder<T> instance = instances.get(key);
            if (instance != null) {
                return Optional.of(instance.getService());
            }
        }
        return Optional.empty();
    }

    /**
     * Same lookup as getService, but it returns the holder so that listener calls can record
     * errors on it.
     */
    protected <T> Optional<ServiceHolder<T>> getServiceHolder(String key, Class<T> iface) {
        Map<String, ServiceHolder<T>> instances = registry.get(iface);
        if (instances != null) {
            ServiceHolder<T> instance = instances.get(key);
            if (instance != null) {
                return Optional.of(instance);
            }
        }
        return Optional.empty();
    }

    @Override
    public <T> Map<String, T> getAll(Class<T> iface) {
        Map<String, ServiceHolder<T>> instances = registry.get(iface);
        if (instances == null) {
            return Collections.emptyMap();
        }
        // A snapshot copy the caller may change; the empty case instead returns
        // Collections.emptyMap(), which cannot be modified.
        Map<String, T> ret = new HashMap<>(instances.size());
        instances.entrySet().forEach(e -> ret.put(e.getKey(), e.getValue().getService()));
        return ret;
    }

    protected <T> Map<String, ServiceHolder<T>> getAllHolders(Class<T> iface) {
        Map<String, ServiceHolder<T>> instances = registry.get(iface);
        if (instances == null) {
            return Collections.emptyMap();
        }
        // Copied so that the listenAll replays walk a fixed snapshot while registrations may
        // change the live map.
        return new HashMap<>(instances);
    }

    @Override
    public <T> Optional<T> getAny(Class<T> iface) {
        Map<String, ServiceHolder<T>> instances = registry.get(iface);
        if (instances != null) {
            // Which service counts as "any" follows ConcurrentHashMap iteration order, not
            // registration order.
            Iterator<ServiceHolder<T>> it = instances.values().iterator();
            if (it.hasNext()) {
                return Optional.of(it.next().getService());
            }
        }
        return Optional.empty();

    }

    @Override
    public <T> AutoCloseable listen(final String key, final Class<T> iface, final Consumer<T> added,
            final Consumer<T> removed) {
        final ServiceKey<T> ikey = new ServiceKey<>(key, iface);
        final List<InstanceListeners<?>> ils = getInstanceListeners(ikey);
        // The same instance is removed again from ils on close
        final InstanceListeners<T> listeners = new InstanceListeners<>(added, removed);
        synchronized (this) {
            // The replay and the subscription happen under one lock, so an addService cannot fall
            // between them and be either missed or reported twice.
            getServiceHolder(key, iface).ifPresent(service -> callInstanceListener(ikey, service, "added", added));
            ils.add(listeners);
        }
        // On close the listener is unsubscribed first, then "removed" is queued for the service if
        // it is still registered, so each replayed "added" gets a matching removal.
        return () -> {
            synchronized (ServiceRegistryImpl.this) {
                ils.remove(listeners);
                getServiceHolder(key, iface).ifPresent(service -> {
                    callInstanceListener(ikey, service, "removed", removed);
                });
            }
        };
    }

    @Override
    public <T> AutoCloseable listenAll(final Class<T> iface, final BiConsumer<String, T> added,
            final BiConsumer<String, T> removed) {
        final List<ClassListeners<?>> cls = getClassListeners(iface);
        // The same instance is removed again from cls on close
        final ClassListeners<T> listeners = new ClassListeners<>(added, removed);
        synchronized (this) {
            // Replays "added" for each service already registered under the interface, building
            // the key that a live addService would pass.
            getAllHolders(iface).forEach((key, service) -> {
                ServiceKey<T> ikey = new ServiceKey<>(key, iface);
                callClassListener(ikey, service, "added", added);
            });
            cls.add(listeners);
        }
        return () -> {
            synchronized (ServiceRegistryImpl.this) {
                cls.remove(listeners);
                // Every service still registered gets a "removed" call, pairing with the adds this
                // subscriber saw.
                getAllHolders(iface).forEach((key, service) -> {
                    ServiceKey<T> ikey = new ServiceKey<>(key, iface);
                    callClassListener(ikey, service, "removed", removed);
                });
            }
        };
    }

    @Override
    public List<ServiceInfo> listServices() {
        // null means no interface filter.
        return listServices(null);
    }

    /**
     * For a dynamic proxy the invocation handler's toString is reported instead of the generated
     * proxy class name. The listServices callers pass only keys taken from the registry, whose
     * inner maps are never removed.
     */
    protected final <T> void appendServiceInfos(List<ServiceInfo> services, Class<T> key) {
        Map<String, ServiceHolder<T>> instances = registry.get(key);
        for (Map.Entry<String, ServiceHolder<T>> ee : instances.entrySet()) {
            Object target = ee.getValue().getService();
            String implementation;
            if (Proxy.isProxyClass(target.getClass())) {
                implementation = Proxy.getInvocationHandler(target).toString();
            } else {
                implementation = target.getClass().getName();
            }
            services.add(
                    new ServiceInfo(key.getName(), ee.getKey(), implementation, ee.getValue().getThrowables()));
        }
    }

    @Override
    public List<ServiceInfo> listServices(String iface) {
        List<ServiceInfo> services = new ArrayList<>(256);
        for (Class<?> key : registry.keySet()) {
            // Matches against Class.getName, so callers pass the binary name, for example
            // "java.lang.Runnable".
            if (iface == null || iface.equals(key.getName())) {
                appendServiceInfos(services, key);
            }
        }
        // Sorted by ServiceInfo's natural ordering, so results do not depend on hash-map iteration
        // order.
        Collections.sort(services);
        return services;
    }

}
