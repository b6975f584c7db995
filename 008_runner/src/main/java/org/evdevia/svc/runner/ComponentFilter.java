/*
 * Parsed once from a string by of, then asked through matches whether a layer label and a
 * component holder are selected. A null layer or version matches anything, while the module
 * pattern must always match the whole module name.
 */
package org.evdevia.svc.runner;

import java.util.regex.Pattern;

/**
 * Selects components by "[layer/]module[@version]". The module part may use the wildcards * and
 * ?; layer and version must match exactly.
 */
public class ComponentFilter {

	private final String layer;
	private final Pattern module;
	private final String version;

	protected ComponentFilter(String layer, Pattern module, String version) {
		this.layer = layer;
		this.module = module;
		this.version = version;
	}

	public static ComponentFilter of(String filter) {
		// The layer is what comes before the first slash, and the version what comes after the
		// first @ of the rest; example: "app/org.x.*@1.2" gives layer app, module pattern org.x.*
		// and version 1.2.
		String rest = filter.trim();
		String layer = null;
		String version = null;
		int slash = rest.indexOf('/');
		if (slash >= 0) {
			layer = rest.substring(0, slash);
			rest = rest.substring(slash + 1);
		}
		int at = rest.indexOf('@');
		if (at >= 0) {
			version = rest.substring(at + 1);
			rest = rest.substring(0, at);
		}
		// The module part is required, and a layer or version must not be empty once its separator
		// is present; "/m" and "m@" are rejected.
		if (rest.isEmpty() || (layer != null && layer.isEmpty()) || (version != null && version.isEmpty()))
			throw new IllegalArgumentException("Component filter [" + filter + "] is not of the form [layer/]module[@version].");
		StringBuilder regex = new StringBuilder();
		// The lookarounds split around each * or ? and keep it as its own part, and the literal
		// parts are quoted so that dots match only dots; "a*b" becomes the quoted a, then .*, then
		// the quoted b.
		for (String part : rest.split("(?=[*?])|(?<=[*?])"))
			regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
		return new ComponentFilter(layer, Pattern.compile(regex.toString()), version);
	}

	/**
	 * Null when the filter names no layer.
	 */
	public String getLayer() {
		return layer;
	}

	public boolean matches(String layerLabel, ComponentHolder holder) {
		if (layer != null && !layer.equals(layerLabel))
			return false;
		// matches() requires the whole module name to fit the pattern, not just a part of it.
		if (!module.matcher(holder.getModuleName()).matches())
			return false;
		// With a version filter, a module without a version never matches; otherwise the version's
		// string form must equal the filter exactly.
		return version == null || holder.getModuleVersion().map(v -> v.toString().equals(version)).orElse(false);
	}

	@Override
	public String toString() {
		return "ComponentFilter [layer=" + layer + ", module=" + module + ", version=" + version + "]";
	}
}
