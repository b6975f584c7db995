package org.evdevia.svc.api;

/**
 * A module layer as listed by the component manager.
 */
public class ComponentLayerInfo {
	private final String label;
	private final String path;
	private final String parent;

	public ComponentLayerInfo(String label, String path, String parent) {
		this.label = label;
		this.path = path;
		this.parent = parent;
	}

	public String getLabel() {
		return label;
	}

	public String getPath() {
		return path;
	}

	public String getParent() {
		return parent;
	}
}
