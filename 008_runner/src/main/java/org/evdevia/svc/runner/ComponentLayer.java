/*
 * Builds a module layer from a directory of modular jars, or wraps the boot layer, and finds the
 * Component services defined in that layer. resolve first applies the layer's opens directives,
 * then loads providers with ServiceLoader. It keeps only providers whose module belongs to this
 * exact layer, wraps each in a ComponentHolder and sorts them. Start and stop work is not run
 * inline: each component's task is handed to the service context's scheduleManipulator, in sorted
 * order for starting and in reverse order for stopping.
 */
package org.evdevia.svc.runner;

import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServicePriority;
import org.evdevia.svc.runner.opener.Opener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentLayer {

    private static final Logger log = LoggerFactory.getLogger(ComponentLayer.class);

    private final LayerConfig layerConfig;
    private final ModuleLayer moduleLayer;
    private final String path;
    private final List<ComponentHolder> components;
    /**
     * Maps a component's module to its holder and is filled once in the constructor. When one
     * module has two components, the later one in the sorted list replaces the earlier one here
     * and a warning is logged.
     */
    private final Map<Module, ComponentHolder> componentsByModule;

    protected ComponentLayer(LayerConfig layerConfig, ModuleLayer moduleLayer, String path, List<ComponentHolder> components) {
        super();
        this.layerConfig = layerConfig;
        this.moduleLayer = moduleLayer;
        this.path = path;
        this.components = components;
        this.componentsByModule = new HashMap<>();
        for( ComponentHolder component: components ) {
            Module module = component.getComponent().getClass().getModule();
            ComponentHolder old = componentsByModule.put(module, component);
            if( old != null )
                log.warn("Module [{}] defines more than one compnent apart from [{}]", module, old);
        }
    }

    protected static ComponentLayer resolve(LayerConfig layerConfig, ModuleLayer moduleLayer, String path) {
        // A directive whose source or target module is not found in this layer is logged and
        // skipped; every other directive is handed to Opener.addOpens with its source package.
        for( OpensDirective open: layerConfig.getOpens() ) {
            log.info("Precessing opens directive [{}]...", open);
            Optional<Module> src = moduleLayer.findModule(open.getSourceModule());
            if( src.isEmpty() ) {
                log.warn("Cannot find source module [{}] in layer [{}]", open.getSourceModule(), layerConfig.getKey());
                continue;
            }
            Optional<Module> target = moduleLayer.findModule(open.getTargetModule());
            if( target.isEmpty() ) {
                log.warn("Cannot find target module [{}] in layer [{}]", open.getTargetModule(), layerConfig.getKey());
                continue;
            }
            Opener.addOpens(src.get(), open.getSourcePackage(), target.get());
            log.info("Successfully opened package [{}] of [{}] to [{}].", open.getSourcePackage(), src.get(), target.get());
        }
        ServiceLoader<Component> loader = ServiceLoader.load(moduleLayer, Component.class);
        List<ComponentHolder> components = new ArrayList<>();
        // ServiceLoader.load with a layer also returns providers from parent layers, so this
        // filter stops each child layer from picking up its parents' components again.
        loader.stream().filter(p->moduleLayer.equals(p.type().getModule().getLayer())).forEach(p->{
            Component component = p.get();
            ServicePriority priority = component.getClass().getAnnotation(ServicePriority.class);
            ComponentHolder ch = new ComponentHolder(component, priority);
            components.add(ch);
            log.info("Resolved component [{}] with priority [{}].", ch.getClassName(), ch.getPriority());
        });
        // This sort fixes the order that startAll uses and that stopAll uses reversed.
        Collections.sort(components);
        return new ComponentLayer(layerConfig, moduleLayer, path, components);
    }

    /**
     * The boot-layer variant creates no new layer; it only logs the sorted module names and
     * resolves with the boot layer configuration.
     */
    public static ComponentLayer of(ModuleLayer moduleLayer, String path) {
        List<String> allNames = moduleLayer.configuration().modules().stream().map(m->m.name()).collect(Collectors.toList());
        Collections.sort(allNames);
        log.info("Creating boot layer for path [{}] with modules {}", path, allNames);
        return resolve(LayerConfig.ofBoot(), moduleLayer, path);
    }

    public static ComponentLayer of(LayerConfig layerConfig, ModuleLayer parent, Path path) {
        ModuleFinder finder = ModuleFinder.of(path);
        if( log.isDebugEnabled() )
            log.debug("Path [{}] contains modules [{}]", path, finder.findAll());
        List<String> allNames = finder.findAll().stream().map(m->m.descriptor().name()).collect(Collectors.toList());
        Collections.sort(allNames);
        log.info("Creating layer for path [{}] with modules {}", path, allNames);
        // Every module found under the path is a root. They are resolved against the parent's
        // configuration so that modules already in the parent can satisfy requirements, and the
        // empty second finder adds nothing.
        Configuration cf = parent.configuration().resolve(finder, ModuleFinder.of(), allNames);
        ClassLoader scl = ClassLoader.getSystemClassLoader();
        // All modules of the new layer share one class loader whose parent is the system class
        // loader.
        ModuleLayer.Controller controller = ModuleLayer.defineModulesWithOneLoader(cf, List.of(parent), scl);
        return resolve(layerConfig, controller.layer(), path.toString());
    }

    public String getParentLabel() {
        String ret = layerConfig.getParent();
        // A non-boot layer with no configured parent defaults to the boot layer. The boot layer
        // returns whatever its config gives.
        if( ret == null && !layerConfig.isBoot() )
            ret = LayerConfig.BOOT_LABEL;
        return ret;
    }

    public String getLabel() {
        return layerConfig.getLabel();
    }

    public String getKey() {
        return layerConfig.getKey();
    }

    public LayerConfig getLayerConfig() {
        return layerConfig;
    }

    public ModuleLayer getModuleLayer() {
        return moduleLayer;
    }

    public List<ComponentHolder> getComponents() {
        return components;
    }

    public ComponentHolder getByModule(Module module) {
        return componentsByModule.get(module);
    }

    public Stream<Map.Entry<String, ComponentHolder>> getComponentsByModuleName() {
        return componentsByModule.entrySet().stream().map(e->new AbstractMap.SimpleEntry<String, ComponentHolder>(e.getKey().getName(), e.getValue()));
    }

    public String getPath() {
        return path;
    }

    /**
     * The scheduled task first moves the holder to STARTING. If that transition is not allowed,
     * the error is logged and the component's start is never called. If start throws, the holder
     * records START_FAILED and the error goes to the holder's error method.
     */
    public static void startComponent(ServiceContext svcCtxt, ComponentHolder component) {
        svcCtxt.scheduleManipulator(()->{
            try {
                component.starting(Thread.currentThread());
            }
            catch (Throwable e) {
                log.error("Unable to initiate start of component [{}].", component, e);
                return;
            }
            try {
                log.info("Starting component [{}]...", component);
                component.getComponent().start(svcCtxt);
                component.started();
                log.info("Component [{}] started successfully.", component);
            }
            catch (Throwable e) {
                component.startFailed();
                component.error(log, "Starting component [{}] failed", component, e);
            }
        });
    }

    public void startAll(ServiceContext svcCtxt) {
        for( ComponentHolder component: components )
            startComponent(svcCtxt, component);
    }

    public static void stopComponent(ServiceContext svcCtxt, ComponentHolder component, long timeout) {
        svcCtxt.scheduleManipulator(()->{
            try {
                // Any start or stop still running on this holder is interrupted and waited for, up
                // to timeout, before STOPPING is entered. If it is still STARTING after that,
                // stopping throws because STARTING is not an allowed source, and this stop is
                // abandoned with a log entry.
                component.stopTransition(timeout, msg->log.info(msg));
                component.stopping(Thread.currentThread());
            }
            catch (Throwable e) {
                log.error("Unable to initiate stop of component [{}]", component, e);
                return;
            }
            try {
                log.info("Stopping component [{}]...", component);
                component.getComponent().stop(svcCtxt);
                component.stopped();
                log.info("Component [{}] stopped successfully.", component);
            }
            catch (Throwable e) {
                component.stopFailed();
                component.error(log, "Stopping component [{}] failed", component, e);
            }
        });
    }

    public void stopAll(ServiceContext svcCtxt, long timeout) {
        // Walks the sorted list from the last index down to zero, so the highest priority values
        // are scheduled for stopping first; an empty list schedules nothing.
        int i = components.size();
        while( --i >= 0 ) {
            ComponentHolder component = components.get(i);
            stopComponent(svcCtxt, component, timeout);
        }
    }

}
