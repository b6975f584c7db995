/*
 * Pairs a configuration id with a nested map and reads typed values from it by dotted paths,
 * handing every lookup to the static helpers in ConfigurationHelper together with its own map.
 * Sub-tree lookups return new wrappers whose id is built from the parent id and the path, so a
 * chain of wrappers keeps track of where each part came from. Getters come in three flavours: the
 * plain one returns null when the path is absent, the Mandatory one throws
 * IllegalArgumentException, and the one taking a default returns that default.
 */
package org.evdevia.svc.api;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A config wrapper contains a map of configuration contents. The idea is, that the configurator allows the extraction
 * of typed values at the same time it permits the extraction of subtrees of Maps.
 * 
 * The idea is to forward 1 config-wrapper per Pid (extracted from the content of the pid) to the all listeners in the
 * cascade. It is the responsibility of all (including non-leaf) listeners to remove and relabel those parts of the
 * config which is relevant for the current component.
 */
public class ConfigWrapper {
	/**
	 * Identifier of this configuration; for sub-trees it holds the parent id plus the path in
	 * slash form.
	 */
	private final String pid;
	/**
	 * Nested config data; the constructor keeps the given map as is, with no copy, so later
	 * changes to that map show through.
	 */
	private final Map<String, ?> content;

	public ConfigWrapper(String pid, Map<String, ?> content) {
		this.pid = pid;
		this.content = content;
	}

	@Override
	public String toString() {
		return "ConfigWrapper[pid=" + pid + "]";
	}

	/**
	 * Returns the same map the wrapper holds, not a copy.
	 */
	public Map<String, ?> getContent() {
		return content;
	}

	/**
	 * Returns only the top-level keys, as the map's own key set view.
	 */
	public Set<String> keySet() {
		return content.keySet();
	}

	/**
	 * Builds a child id by turning the dotted path into slash form, e.g. pid "app" and path
	 * "db.pool" give "app/db/pool".
	 */
	private String subPid(String key) {
		return pid + "/" + key.replace('.', '/');
	}

	/**
	 * Returns null when the path is absent; a list at the path becomes a map keyed "1", "2", ...,
	 * and a scalar value throws.
	 */
	public ConfigWrapper getSubTree(String path) {
		Map<String, ?> sub = ConfigurationHelper.getSubTree(content, path);
		if (sub == null)
			return null;
		return new ConfigWrapper(subPid(path), sub);
	}

	/**
	 * Throws IllegalArgumentException instead of returning null when the path is absent.
	 */
	public ConfigWrapper getMandatorySubTree(String path) {
		Map<String, ?> sub = ConfigurationHelper.getMandatorySubTree(content, path);
		return new ConfigWrapper(subPid(path), sub);
	}

	public String getString(String path) {
		return ConfigurationHelper.getString(content, path);
	}

	public String getMandatoryString(String path) {
		return ConfigurationHelper.getMandatoryString(content, path);
	}

	/**
	 * Unlike the plain getString, a blank value also counts as absent and yields the default.
	 */
	public String getString(String path, String defaultValue) {
		return ConfigurationHelper.getString(content, path, defaultValue);
	}

	/**
	 * A scalar at the path is split at commas, so "a, b" gives [a, b]; the result is null when the
	 * path is absent.
	 */
	public List<String> getStringList(String path) {
		return ConfigurationHelper.getStringList(content, path);
	}

	public List<String> getMandatoryStringList(String path) {
		return ConfigurationHelper.getMandatoryStringList(content, path);
	}

	public <T extends Enum<T>> T getEnum(Class<T> cls, String path) {
		return ConfigurationHelper.getEnum(content, cls, path);
	}

	public <T extends Enum<T>> T getMandatoryEnum(Class<T> cls, String path) {
		return ConfigurationHelper.getMandatoryEnum(content, cls, path);
	}

	public <T extends Enum<T>> T getEnum(Class<T> cls, String path, T defaultValue) {
		return ConfigurationHelper.getEnum(content, cls, path, defaultValue);
	}

	public <T extends Enum<T>> EnumSet<T> getEnumSet(Class<T> cls, String path) {
		return ConfigurationHelper.getEnumSet(content, cls, path);
	}

	public <T extends Enum<T>> EnumSet<T> getMandatoryEnumSet(Class<T> cls, String path) {
		return ConfigurationHelper.getMandatoryEnumSet(content, cls, path);
	}

	public <T> T getParsed(Function<? super String, T> factory, String path) {
		return ConfigurationHelper.getParsed(content, factory, path);
	}

	public <T> T getMandatoryParsed(Function<? super String, T> factory, String path) {
		return ConfigurationHelper.getMandatoryParsed(content, factory, path);
	}

	public <T> T getParsed(Function<? super String, T> factory, String path, T defaultValue) {
		return ConfigurationHelper.getParsed(content, factory, path, defaultValue);
	}

	public <T> List<T> getParsedList(Function<? super String, T> factory, String path) {
		return ConfigurationHelper.getParsedList(content, factory, path);
	}

	public <T> List<T> getMandatoryParsedList(Function<? super String, T> factory, String path) {
		return ConfigurationHelper.getMandatoryParsedList(content, factory, path);
	}

	public Integer getInteger(String path) {
		return ConfigurationHelper.getInteger(content, path);
	}

	/**
	 * Unboxes the helper's result; the helper throws before a missing value could reach the
	 * unboxing.
	 */
	public int getMandatoryInt(String path) {
		return ConfigurationHelper.getMandatoryInt(content, path);
	}

	/**
	 * The default is used only when the value is absent; a value that cannot be read as an int
	 * still throws.
	 */
	public int getInt(String path, int defaultValue) {
		return ConfigurationHelper.getInt(content, path, defaultValue);
	}

	public List<Integer> getIntegerList(String path) {
		return ConfigurationHelper.getIntegerList(content, path);
	}

	public List<Integer> getMandatoryIntegerList(String path) {
		return ConfigurationHelper.getMandatoryIntegerList(content, path);
	}

	public Long getLong(String path) {
		return ConfigurationHelper.getLong(content, path);
	}

	public long getMandatoryLong(String path) {
		return ConfigurationHelper.getMandatoryLong(content, path);
	}

	public long getLong(String path, long defaultValue) {
		return ConfigurationHelper.getLong(content, path, defaultValue);
	}

	public List<Long> getLongList(String path) {
		return ConfigurationHelper.getLongList(content, path);
	}

	public List<Long> getMandatoryLongList(String path) {
		return ConfigurationHelper.getMandatoryLongList(content, path);
	}

	public Double getDouble(String path) {
		return ConfigurationHelper.getDouble(content, path);
	}

	public double getMandatoryDouble(String path) {
		return ConfigurationHelper.getMandatoryDouble(content, path);
	}

	public double getDouble(String path, double defaultValue) {
		return ConfigurationHelper.getDouble(content, path, defaultValue);
	}

	public List<Double> getDoubleList(String path) {
		return ConfigurationHelper.getDoubleList(content, path);
	}

	public List<Double> getMandatoryDoubleList(String path) {
		return ConfigurationHelper.getMandatoryDoubleList(content, path);
	}

	public Boolean getBoolean(String path) {
		return ConfigurationHelper.getBoolean(content, path);
	}

	public boolean getMandatoryBoolean(String path) {
		return ConfigurationHelper.getMandatoryBoolean(content, path);
	}

	public boolean getBoolean(String path, boolean defaultValue) {
		return ConfigurationHelper.getBoolean(content, path, defaultValue);
	}

	public List<Boolean> getBooleanList(String path) {
		return ConfigurationHelper.getBooleanList(content, path);
	}

	public List<Boolean> getMandatoryBooleanList(String path) {
		return ConfigurationHelper.getMandatoryBooleanList(content, path);
	}

	public String getPid() {
		return pid;
	}
}
