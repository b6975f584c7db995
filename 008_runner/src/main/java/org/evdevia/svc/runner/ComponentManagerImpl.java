/*
 * Keeps the tables of loaded component layers and their components, builds layers from
 * configuration on top of the JVM boot module layer, and starts or stops them in key order. It
 * also maps a caller's stack, or a throwable's stack trace, back to the component holder that owns
 * it, to change that holder's state or record the throwable. Four tables are shared: `layers` and
 * `sortedLayers` are guarded by the instance lock, while the module-layer and module-name tables
 * are concurrent maps. `startBootLayers` sets the context at its end, and the later control calls
 * read that context through `getContext()`.
 */
package org.evdevia.svc.runner;

import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleReference;
import java.lang.module.ResolvedModule;
import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentInfo;
import org.evdevia.svc.api.ComponentLayerInfo;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentState;
import org.evdevia.svc.api.ModuleInfo;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ThrowableInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link ComponentManagerImpl} manages the {@link ComponentLayer}s and the components that
 * have been loaded. In this implementation it also allows dynamic loading of further components
 * and layers.
 *
 */
public class ComponentManagerImpl extends HasContext implements ComponentManager {
	private static final Logger log = LoggerFactory.getLogger(ComponentManagerImpl.class);
	
	/**
	 * Keyed by layer label for lookups, while `sortedLayers` is keyed by layer key so that its
	 * iteration order gives the start order and its reverse gives the stop order.
	 */
	private final Map<String, ComponentLayer> layers = new HashMap<>();
	private final TreeMap<String, ComponentLayer> sortedLayers = new TreeMap<>();
	/**
	 * Lets `resolveComponent(Class)` find a layer from a stack frame's module layer without taking
	 * the instance lock.
	 */
	private final Map<ModuleLayer, ComponentLayer> layersByModuleLayer = new ConcurrentHashMap<>();
	/**
	 * Module name to holder across all layers, used to map throwable traces, which carry module
	 * names but no classes.
	 */
	private final Map<String, ComponentHolder> componentsByModuleName = new ConcurrentHashMap<>();
	
	/**
	 * Add the given layer to the tables of known layers.
	 * 
	 * @param layer The new layer.
	 */
	protected void addLayer(ComponentLayer layer) {
		// The three tables change together under the lock, so `fetchLayer` and `fetchLayerList`
		// never see a layer in one table but not in another.
		synchronized (this) {
			layers.put(layer.getLabel(), layer);
			sortedLayers.put(layer.getKey(), layer);
			layer.getComponentsByModuleName().forEach(e -> {
				ComponentHolder old = componentsByModuleName.put(e.getKey(), e.getValue());
				// A second layer that reuses a module name replaces the earlier holder in the
				// table, so throwables from that module then map to the newer one.
				if (old != null)
					log.warn("Module name [{}] defines more than one component apart from [{}]", e.getKey(), old);
			});
		}
		// Done after the name table is filled, so a layer becomes mappable from stack frames only
		// once its components are registered.
		layersByModuleLayer.put(layer.getModuleLayer(), layer);
	}
	
	protected synchronized ComponentLayer fetchLayer(String lbl) {
		return layers.get(lbl);
	}
	
	protected ComponentLayer removeLayer(String lbl) { 
		ComponentLayer ret;
		synchronized (this) {
			ret = layers.remove(lbl);
			if (ret != null) {
				sortedLayers.remove(ret.getKey());
				ret.getComponentsByModuleName().forEach(e -> componentsByModuleName.remove(e.getKey()));
			}
		}
		if (ret != null)
			layersByModuleLayer.remove(ret.getModuleLayer());
		return ret;
	}
	
	protected List<Map.Entry<String, ComponentLayer>> fetchLayerList() {
		List<Map.Entry<String, ComponentLayer>> ret;
		synchronized (this) {
			ret = new ArrayList<>(layers.entrySet());
		}
		// Sorting happens outside the lock, on the copy, by layer key rather than by label, so the
		// order matches `sortedLayers`.
		ret.sort((a, b) -> a.getValue().getKey().compareTo(b.getValue().getKey()));
		return ret;
	}
	
	/**
	 * A filter naming a layer narrows the result to that single layer, and an unknown layer name
	 * yields an empty list. A null filter, or one without a layer, returns every layer.
	 */
	protected List<Map.Entry<String, ComponentLayer>> fetchLayerList(ComponentFilter filter) {
		if (filter != null && filter.getLayer() != null) {
			ComponentLayer layer = fetchLayer(filter.getLayer());
			if (layer == null) {
				log.warn("Layer [{}] not found, returning empty component list.", filter.getLayer());
				return Collections.emptyList();
			}
			return Collections.singletonList(new AbstractMap.SimpleEntry<>(filter.getLayer(), layer));
		} else {
			return fetchLayerList();
		}
	}
	
	/**
	 * The parent is looked up by label among layers already added, so a parent must be created
	 * before its children; a boot-rooted layer has a null parent label.
	 */
	protected ComponentLayer createLayer(LayerConfig layerConfig) {
		final ModuleLayer parent;
		if (layerConfig.getParent() == null)
			parent = ModuleLayer.boot();
		else {
			ComponentLayer parentLayer = fetchLayer(layerConfig.getParent());
			if (parentLayer == null)
				throw new IllegalStateException("Cannot find parent layer [" + layerConfig.getParent() + "] for [" + layerConfig.getKey() + "]");
			parent = parentLayer.getModuleLayer();
		}
		log.info("Resolving layer [{}] for path [{}]", layerConfig.getKey(), layerConfig.getModulePath());
		ComponentLayer layer = ComponentLayer.of(layerConfig, parent, layerConfig.getModulePath());
		addLayer(layer);
		return layer;
	}
	
	public void startBootLayers(ServiceContext svcCtxt) {
		final ComponentLayer boot;
		// The presence of the boot label is what detects a second call.
		if (fetchLayer(LayerConfig.BOOT_LABEL) != null)
			throw new IllegalStateException("ComponentManagerImpl.startBootLayers() called twice.");
		// Wraps the JVM's own boot module layer, with the path taken from the `jdk.module.path`
		// system property, so boot components are managed like any other layer.
		boot = ComponentLayer.of(ModuleLayer.boot(), System.getProperty("jdk.module.path"));
		log.info("Resolving layer [{}] for path [{}] with opens {}", boot.getLabel(), boot.getPath(), boot.getLayerConfig().getOpens());
		addLayer(boot);
		// Every configured layer is resolved before any layer is started, so a failure in
		// resolving a layer stops the method before any component has been started.
		for (Map.Entry<String, LayerConfig> e : Config.getSortedLayerConfigs().entrySet()) {
			createLayer(e.getValue());
		}
		
		// The boot layer is in `sortedLayers` too, so it is started in key order together with the
		// configured layers.
		for (Map.Entry<String, ComponentLayer> e : sortedLayers.entrySet()) {
			log.info("Starting layer [{}].", e.getKey());
			e.getValue().startAll(svcCtxt);
		}
		// The context is stored only after all layers have started, so `getContext()` gives the
		// other calls nothing until boot start-up has finished.
		setContext(svcCtxt);
	}
	
	public void stopLayers(long stopTimeout) {
		final ServiceContext svcCtxt = getContext();
		final List<Map.Entry<String, ComponentLayer>> layerList;
		// A snapshot taken under the lock, so a concurrent reload doesn't change the map under it.
		synchronized (this) {
			// Descending key order stops layers in the reverse of the order in which
			// `startBootLayers` started them.
			layerList = new ArrayList<>(sortedLayers.descendingMap().entrySet());
		}
		for (Map.Entry<String, ComponentLayer> e : layerList) {
			log.info("Deactivating layer [{}].", e.getKey());
			e.getValue().stopAll(svcCtxt, stopTimeout);
		}
		clearContext();
	}
	
	@Override
	public List<ComponentLayerInfo> listLayers() {
		final List<Map.Entry<String, ComponentLayer>> layerList = fetchLayerList();
		final List<ComponentLayerInfo> ret = new ArrayList<>(layerList.size());
		for (Map.Entry<String, ComponentLayer> e : layerList)
			ret.add(new ComponentLayerInfo(e.getKey(), e.getValue().getPath(), e.getValue().getParentLabel()));
		return ret;
	}
	
	/**
	 * Adds one entry per module resolved in the layer's configuration, including modules that hold
	 * no component.
	 */
	protected static void listModulesOfLayer(List<ModuleInfo> ret, String layerLbl, ComponentLayer layer) {
		for (ResolvedModule m : layer.getModuleLayer().configuration().modules()) {
			final ModuleReference ref = m.reference();
			ret.add(new ModuleInfo(layerLbl, ref.descriptor().name(), ref.descriptor().version(), ref.location()));
		}
	}
	
	@Override
	public List<ModuleInfo> listModules() {
		// The capacity only sizes the list; the final sort puts entries in `ModuleInfo`'s natural
		// order rather than layer order.
		final List<ModuleInfo> ret = new ArrayList<>(256);
		for (Map.Entry<String, ComponentLayer> e : fetchLayerList())
			listModulesOfLayer(ret, e.getKey(), e.getValue());
		Collections.sort(ret);
		return ret;
	}

	/**
	 * An unknown layer label is logged and gives an empty list rather than an exception.
	 */
	@Override
	public List<ModuleInfo> listModules(String layer) {
		final List<ModuleInfo> ret = new ArrayList<>(128);
		final ComponentLayer realLayer = fetchLayer(layer);
		if (realLayer != null)
			listModulesOfLayer(ret, layer, realLayer);
		else
			log.warn("Layer [{}] not found, returning empty module list.", layer);
		Collections.sort(ret);
		return ret;
	}
	
	protected static void listComponentsOfLayer(List<ComponentInfo> ret, String layerLbl, ComponentLayer layer, ComponentFilter filter) {
		for (ComponentHolder h : layer.getComponents()) {
			final Class<? extends Component> cls = h.getComponent().getClass();
			final Module m = cls.getModule();
			final ModuleDescriptor md = m.getDescriptor();
			if (log.isDebugEnabled()) 
				log.debug("filter,layerLbl,h,matches={},{},{},{}", filter, layerLbl, h, filter == null ? false : filter.matches(layerLbl, h));
			if (filter != null && !filter.matches(layerLbl,  h))
				continue;
			// The location is reported only when the module resolved under this name has the same
			// descriptor as the class's module; otherwise it stays empty.
			final Optional<ResolvedModule> rm = m.getLayer().configuration().findModule(md.name());
			final Optional<URI> location;
			if (rm.isPresent() && Objects.equals(md, rm.get().reference().descriptor()))
				location = rm.get().reference().location();
			else location = Optional.empty();
			final ModuleInfo mi = new ModuleInfo(layerLbl, md.name(), md.version(), location);
			ret.add(new ComponentInfo(cls.getName(), h.getPriority(), h.getState(), mi, h.getThrowables()));
		}
	}
	
	@Override
	public List<ComponentInfo> listComponents() {
		List<ComponentInfo> ret = new ArrayList<>(256);
		for (Map.Entry<String, ComponentLayer> e : fetchLayerList())
			listComponentsOfLayer(ret, e.getKey(), e.getValue(), null);
		Collections.sort(ret);
		return ret;
	}

	/**
	 * A null filter lists everything. Otherwise the filter first narrows the layers, if it names
	 * one, and is then checked again for each holder.
	 */
	@Override
	public List<ComponentInfo> listComponents(String filter) {
		if (filter == null)
			return listComponents();
		final ComponentFilter cf = ComponentFilter.of(filter);
		final List<ComponentInfo> ret = new ArrayList<>(256);
		for (Map.Entry<String, ComponentLayer> e : fetchLayerList(cf))
			listComponentsOfLayer(ret, e.getKey(), e.getValue(), cf);
		Collections.sort(ret);
		return ret;
	}
	
	protected static void startComponentsOfLayer(ServiceContext svcCtxt, String layerLbl, ComponentLayer layer, ComponentFilter filter) {
		for (ComponentHolder h : layer.getComponents()) {
			if (filter != null && !filter.matches(layerLbl,  h))
				continue;
			ComponentLayer.startComponent(svcCtxt, h);
		}
	}
	
	@Override
	public void startComponent(String component) {
		final ComponentFilter cf = ComponentFilter.of(component);
		for (Map.Entry<String, ComponentLayer> e : fetchLayerList(cf))
			startComponentsOfLayer(getContext(), e.getKey(), e.getValue(), cf);
	}
	
	protected static void stopComponentsOfLayer(ServiceContext svcCtxt, String layerLbl, ComponentLayer layer, ComponentFilter filter) {
		for (ComponentHolder h : layer.getComponents()) {
			if (filter != null && !filter.matches(layerLbl,  h))
				continue;
			// Every matching component is given the same fixed timeout of 10000 here, unlike
			// `stopLayers` and `reloadLayer`, which take the timeout from the caller.
			ComponentLayer.stopComponent(svcCtxt, h, 10000L);
		}
	}
	
	@Override
	public void stopComponent(String component) {
		final ComponentFilter cf = ComponentFilter.of(component);
		for (Map.Entry<String, ComponentLayer> e : fetchLayerList(cf))
			stopComponentsOfLayer(getContext(), e.getKey(), e.getValue(), cf);
	}
	
	/**
	 * Only the named layer is rebuilt; layers whose parent is this one are not recreated here.
	 */
	@Override
	public void reloadLayer(String label, long timeout) {
		if (LayerConfig.BOOT_LABEL.equals(label))
			throw new IllegalArgumentException("The boot layer may not be reloaded.");
		final ServiceContext svcCtxt = getContext();
		// Removing the layer first takes it out of listings and stack mapping while it stops. If
		// the wait below is interrupted, the old layer stays removed and stopped, and no new layer
		// is created.
		final ComponentLayer oldLayer = removeLayer(label);
		if (oldLayer == null)
			throw new IllegalArgumentException("Layer [" + label + "] does not exist.");
		oldLayer.stopAll(svcCtxt, timeout);
		
		try {
			// Waits on the context before the new layer is built from the same `LayerConfig`, so
			// the old components are done with before the replacement starts.
			svcCtxt.synchronize(timeout);
		} catch (InterruptedException e) {
			throw new IllegalStateException("Reload of layer [" + label + "] has been interrupted", e);
		}
		
		final LayerConfig layerConfig = oldLayer.getLayerConfig();
		final ComponentLayer newLayer = createLayer(layerConfig);
		newLayer.startAll(svcCtxt);
	}
	
	/**
	 * Map the module of the given class to a known component holder.
	 * 
	 * @param cls The class whose module is to be looked up. 
	 * @return The value or null.
	 */
	protected ComponentHolder resolveComponent(Class<?> cls) {
		// Classes in the unnamed module return a null layer, and the concurrent map rejects null
		// keys, so that case is checked before the lookup.
		final Module m = cls.getModule();
		// Classes of the unnamed module have no layer, and the map takes no null keys.
		final ComponentLayer cl = m.getLayer() == null ? null : layersByModuleLayer.get(m.getLayer());
		if (cl == null)
			return null;
		return cl.getByModule(m);
	}
	
	/**
	 * Frames are joined with a newline and two spaces, matching the indentation used in the log
	 * message patterns.
	 */
	protected static final String makeTrace(StackWalker sw) {
		return sw.walk(s -> s.map(f -> f.toStackTraceElement().toString()).collect(Collectors.joining("\n  ")));
	}
	
	/**
	 * Find the component that the first mappable stack entry is mapped to.
	 * 
	 * @return The component or empty.
	 */
	protected Optional<ComponentHolder> resolveComponent() {
		// `RETAIN_CLASS_REFERENCE` is needed for `getDeclaringClass()`. The walk runs from the
		// innermost frame outwards, and the first frame whose class maps to a holder decides the
		// result.
		final StackWalker sw = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
		Optional<ComponentHolder> ret = sw.walk(s -> s
				.map(f -> resolveComponent(f.getDeclaringClass()))
				.filter(Objects::nonNull)
				.findFirst());
		// The stack is walked a second time, to build the trace text, only on failure or when
		// debug logging is on.
		if (ret.isEmpty()) // report on failure
			log.warn("Cannot map stack trace to component:\n  {}", makeTrace(sw));
		else if (log.isDebugEnabled()) // Trace it anyway
			log.debug("Mapped stack to [{}]:\n  {}", ret.get(), makeTrace(sw));
		return ret;
	}
	
	@Override
	public void commit() {
		// Callers whose stack maps to no component get only the warning logged by
		// `resolveComponent()`, and no state check is made.
		resolveComponent().ifPresent(ch -> {
			ch.checkState(ComponentState.COMMITTED, ComponentState.STARTING, ComponentState.STARTED, ComponentState.COMMITTED);
			log.info("Committed component [{}]", ch);
		});
	}
	
	/**
	 * Compile a stack trace for the given throwable to one string.
	 * 
	 * @param throwable The throwable of interest.
	 * @return A (multi-line) string.
	 */
	protected static final String makeTrace(Throwable throwable) {
		return Arrays.stream(throwable.getStackTrace()).map(Object::toString).collect(Collectors.joining("\n  "));
	}
	
	/**
	 * Find the component that's throwable stack maps to. Return the first mapped (or empty).
	 * 
	 * @param throwable The throwable of interest.
	 * @return The holder or empty.
	 */
	protected Optional<ComponentHolder> resolveComponent(Throwable throwable) {
		// Uses the module names stored in the throwable's `StackTraceElement`s, since these hold
		// no class references. Frames without a module name are skipped, and the topmost frame of
		// a known module wins.
		final Optional<ComponentHolder> ret = Arrays.stream(throwable.getStackTrace())
				.map(f -> f.getModuleName() == null ? null : componentsByModuleName.get(f.getModuleName()))
				.filter(Objects::nonNull)
				.findFirst();
		if (ret.isEmpty()) // report on failure
			log.warn("Cannot map throwable stack trace to component:\n  {}", makeTrace(throwable));
		else if (log.isDebugEnabled()) // Trace it anyway
			log.debug("Mapped throwable stack to [{}]:\n  {}", ret.get(), makeTrace(throwable));
		return ret;
	}

	@Override
	public void recordConfigException(ThrowableInfo throwable) {
		resolveComponent(throwable.getThrowable()).ifPresent(c -> {
			// Mirrors `recordServiceException`, with only the first state passed to `checkState`
			// differing. The throwable is added after the check, and it is dropped, apart from the
			// warning, when no component maps.
			c.checkState(ComponentState.CONFIG_LISTENER_FAILED, ComponentState.CONFIG_LISTENER_FAILED, ComponentState.SERVICE_LISTENER_FAILED, 
					ComponentState.STARTED, ComponentState.COMMITTED);
			c.addThrowable(throwable);
		});
	}

	@Override
	public void recordServiceException(ThrowableInfo throwable) {
		resolveComponent(throwable.getThrowable()).ifPresent(c -> {
			c.checkState(ComponentState.SERVICE_LISTENER_FAILED, ComponentState.CONFIG_LISTENER_FAILED, ComponentState.SERVICE_LISTENER_FAILED, 
					ComponentState.STARTED, ComponentState.COMMITTED);
			c.addThrowable(throwable);
		});
	}
}
