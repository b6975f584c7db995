/*
 * Serializable description of a module, holding its layer, name, optional version and optional
 * location, and ordered by layer, then name, then version. The constructor turns the Optional
 * arguments into nullable fields, and the getters turn them back into Optionals, parsing the
 * stored version text into a Version on every call.
 */
package org.evdevia.svc.api;

import java.io.Serializable;
import java.lang.module.ModuleDescriptor.Version;
import java.net.URI;
import java.util.Optional;

public class ModuleInfo implements Serializable, Comparable<ModuleInfo> {
	
	private static final long serialVersionUID = -2011953965659972023L;
	
	
	private final String layer;
	private final String name;
	/**
	 * Kept as the version's text and a nullable URI, because neither Optional nor Version is
	 * serializable; the getters wrap them again.
	 */
	private final String version;
	private final URI location;


	/**
	 * An empty Optional is stored as null, so a null Optional argument fails with
	 * NullPointerException.
	 */
	public ModuleInfo(final String layer, final String name, final Optional<Version> version,
			final Optional<URI> location) {
		this.layer = layer;
		this.name = name;
		this.version = version.map(Version::toString).orElse(null);
		this.location = location.orElse(null);
	}


	public String getLayer() {
		return layer;
	}

	public String getName() {
		return name;
	}


	public Optional<Version> getVersion() {
		return Optional.ofNullable(version).map(Version::parse);
	}

	public Optional<URI> getLocation() {
		return Optional.ofNullable(location);
	}


	/**
	 * At each level null sorts before non-null, and two nulls compare equal. A null layer or name
	 * ends the comparison there without looking at later fields. For example, equal layers "a"
	 * with names null and "x" give -1 whatever the versions are.
	 */
	@Override
	public int compareTo(final ModuleInfo o) {
		final String lo = o.getLayer();
		final String no;
		Optional<Version> vo;
		
		if (layer == null)
			return lo == null ? 0 : -1;
		if (lo == null)
			return 1;
		
		int ret = layer.compareTo(lo);
		if (ret != 0)
			return ret;
		
		no = o.getName();
		if (name == null)
			return no == null ? 0 : -1;
		if (no == null)
			return 1;
		ret = name.compareTo(no);
		if (ret != 0)
			return ret;
		
		vo = o.getVersion();
		if (version == null)
			return vo.isEmpty() ? 0 : -1;
		if (vo.isEmpty())
			return 1;
		
		return Version.parse(version).compareTo(vo.get());
	}
	
}
