/*
 * Immutable record of one component for listings: its name, priority, state, module and recorded
 * errors. Its natural order sorts a list of them by priority, then module, then name.
 */
package org.evdevia.svc.api;

import java.util.Comparator;
import java.util.List;

/**
 * A component as listed by the component manager, ordered by priority, then module, then name.
 */
public class ComponentInfo implements HasThrowableInfos, Comparable<ComponentInfo> {
	/**
	 * Priority is compared ascending first. The module type must be Comparable for this to
	 * compile, and a null module or name makes compare throw NullPointerException.
	 */
	private static final Comparator<ComponentInfo> ORDER = Comparator.comparingInt(ComponentInfo::getPriority)
			.thenComparing(ComponentInfo::getModule).thenComparing(ComponentInfo::getName);

	private final String name;
	private final int priority;
	private final ComponentState state;
	private final ModuleInfo module;
	private final List<ThrowableInfo> throwables;

	public ComponentInfo(String name, int priority, ComponentState state, ModuleInfo module,
			List<ThrowableInfo> throwables) {
		this.name = name;
		this.priority = priority;
		this.state = state;
		this.module = module;
		this.throwables = throwables;
	}

	public String getName() {
		return name;
	}

	public int getPriority() {
		return priority;
	}

	public ComponentState getState() {
		return state;
	}

	public ModuleInfo getModule() {
		return module;
	}

	@Override
	public List<ThrowableInfo> getThrowables() {
		return throwables;
	}

	@Override
	public int compareTo(ComponentInfo o) {
		return ORDER.compare(this, o);
	}
}
