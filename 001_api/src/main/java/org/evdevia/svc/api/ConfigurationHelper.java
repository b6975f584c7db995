/*
 * Reads typed values out of nested configuration maps addressed by dotted paths. Every getter
 * resolves the path through getSubItem, which walks through maps and treats lists as maps keyed by
 * 1-based position, and then converts the object it finds with the matching extract method. List
 * getters go through getList, which also accepts a comma-separated string. Each type has a plain
 * getter that returns null when the value is absent, a Mandatory one that throws
 * IllegalArgumentException, and one taking a default that is built on the plain getter.
 */
package org.evdevia.svc.api;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Declared abstract and holding only static members, so it is not instantiated; subclasses can
 * reach the protected listToMap and getList.
 */
public abstract class ConfigurationHelper {

	/**
	 * Converts a scalar to text: strings pass through, numbers and booleans use toString, and a
	 * Supplier is asked for its value, which is converted again; maps, lists and other objects
	 * throw.
	 */
	public static String extractString(Object o) {
		if (o == null)
			return null;
		if (o instanceof String s)
			return s;
		if (o instanceof Supplier supp)
			return extractString(supp.get());
		if (o instanceof Number || o instanceof Boolean)
			return o.toString();
		throw new IllegalArgumentException("Cannot convert object of type [" + o.getClass() + "] to String");
	}

	public static Integer extractInteger(Object o) {
		if (o == null)
			return null;
		if (o instanceof Integer v)
			return v;
		if (o instanceof Number n) {
			// Rejects values that do not fit in an int: 3000000000L has intValue -1294967296, so
			// the two differ. A fractional value such as 2.7 passes the check and is cut to 2.
			if (n.longValue() != n.intValue())
				throw new IllegalArgumentException("Long value [" + n + "] is out of range for Integer");
			return n.intValue();
		}
		if (o instanceof Supplier supp)
			return extractInteger(supp.get());
		// Parses decimal text; bad text throws NumberFormatException, which is an
		// IllegalArgumentException.
		if (o instanceof String s)
			return Integer.valueOf(s);
		throw new IllegalArgumentException("Cannot convert object of type [" + o.getClass() + "] to Integer");
	}

	public static Long extractLong(Object o) {
		if (o == null)
			return null;
		if (o instanceof Long v)
			return v;
		if (o instanceof Number n) {
			// Other numbers are converted by longValue, so fractions are cut toward zero.
			return n.longValue();
		}
		if (o instanceof Supplier supp)
			return extractLong(supp.get());
		if (o instanceof String s)
			return Long.valueOf(s);
		throw new IllegalArgumentException("Cannot convert object of type [" + o.getClass() + "] to Long");
	}

	public static Double extractDouble(Object o) {
		if (o == null)
			return null;
		if (o instanceof Double v)
			return v;
		if (o instanceof Number n) {
			return n.doubleValue();
		}
		if (o instanceof Supplier supp)
			return extractDouble(supp.get());
		if (o instanceof String s)
			return Double.valueOf(s);
		throw new IllegalArgumentException("Cannot convert object of type [" + o.getClass() + "] to Double");
	}

	public static Boolean extractBoolean(Object o) {
		if (o == null)
			return null;
		if (o instanceof Boolean v)
			return v;
		if (o instanceof Supplier supp)
			return extractBoolean(supp.get());
		// Only "true" or "false" in any letter case are accepted; numbers and other text throw.
		if (o instanceof String s) {
			if ("true".equalsIgnoreCase(s))
				return Boolean.TRUE;
			if ("false".equalsIgnoreCase(s))
				return Boolean.FALSE;
			throw new IllegalArgumentException("String [" + s + "] cannot be converted to boolean.");
		}
		throw new IllegalArgumentException("Cannot convert object of type [" + o.getClass() + "] to Boolean");
	}

	/**
	 * Walks the path one dot-separated component at a time, descending into maps and into lists,
	 * which are read through listToMap, so "servers.2.host" takes host from the second element.
	 * Returns null as soon as a component is missing, and throws when a blank component appears or
	 * an intermediate value is neither a map nor a list.
	 */
	private static Object getSubItem(Map<String, ?> config, String path) {
		Map<String, ?> current = config;
		int ipos = 0, npos;
		// One-based number of the current component, used only in the error message.
		int i = 1;

		// A path without dots skips the loop and is looked up directly in the top map.
		while ((npos = path.indexOf('.', ipos)) >= 0) {
			String component = path.substring(ipos, npos);
			if (component.isBlank())
				throw new IllegalArgumentException("Empty path component [" + i + "] in path [" + path + "]");
			Object sub = current.get(component);
			if (sub == null)
				return null;
			if (sub instanceof Map map) {
				current = map;
			}
			else if (sub instanceof List lst) {
				current = listToMap(lst);
			}
			else
				throw new IllegalArgumentException(
						"Non-map in subpath [" + path.substring(0, npos) + "] of path [" + path + "]");
			ipos = npos + 1;
			++i;
		}
		String component = path.substring(ipos);
		// A path ending in a dot, such as "a.", leaves an empty last component and throws.
		if (component.isBlank())
			throw new IllegalArgumentException("Empty trailing path component in path [" + path + "]");
		return current.get(component);
	}

	/**
	 * Keys are 1-based positions as strings: [x, y] gives {"1"=x, "2"=y}. The TreeMap orders keys
	 * as text, so "10" iterates before "2".
	 */
	protected static final Map<String, ?> listToMap(List<?> lst) {
		Map<String, Object> ret = new TreeMap<>();
		for (int i = 0; i < lst.size(); ++i) {
			ret.put(String.valueOf(i + 1), lst.get(i));
		}
		return ret;
	}

	/**
	 * A list at the path comes back as a position-keyed map; any scalar throws.
	 */
	public static Map<String, ?> getSubTree(Map<String, ?> config, String path) {
		Object sub = getSubItem(config, path);
		if (sub == null)
			return null;
		if (sub instanceof Map map) {
			return map;
		}
		if (sub instanceof List lst) {
			return listToMap(lst);
		}
		throw new IllegalArgumentException("Non-map at config path [" + path + "]");
	}

	/**
	 * A list is returned as stored; any other value is turned into a string, stripped and split at
	 * commas along with their surrounding spaces, so " a , b,c " gives [a, b, c]. An empty string
	 * gives a one-element list holding the empty string.
	 */
	protected static List<?> getList(Map<String, ?> config, String path) {
		Object sub = getSubItem(config, path);
		if (sub == null)
			return null;
		if (sub instanceof List lst) {
			return lst;
		}
		try {
			String s = extractString(sub);
			return List.of(s.strip().split("\\s*,\\s*"));
		}
		catch (IllegalArgumentException iae) {
			throw new IllegalArgumentException("Non-list or comma-separated string at config path [" + path + "]");
		}
	}

	public static Map<String, ?> getMandatorySubTree(Map<String, ?> config, String path) {
		Map<String, ?> sub = getSubTree(config, path);
		if (sub == null)
			throw new IllegalArgumentException("Sub-tree [" + path + "] does not exist.");
		return sub;
	}

	public static String getString(Map<String, ?> config, String path) {
		// Path errors from getSubItem are thrown outside the try, so they are not rewrapped; only
		// conversion failures get the path message.
		Object sub = getSubItem(config, path);
		try {
			return extractString(sub);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Config value [" + path + "] is not a string", e);
		}
	}

	public static String getMandatoryString(Map<String, ?> config, String path) {
		String s = getString(config, path);
		// Blank text counts as not specified, just like a missing value.
		if (s == null || s.isBlank())
			throw new IllegalArgumentException("Config value [" + path + "] has not been specified.");
		return s;
	}

	public static String getString(Map<String, ?> config, String path, String defaultValue) {
		String s = getString(config, path);
		if (s == null || s.isBlank()) {
			return defaultValue;
		}
		return s;
	}

	public static List<String> getStringList(Map<String, ?> config, String path) {
		List<?> lst = getList(config, path);
		if (lst == null)
			return null;
		return lst.stream().map(x -> extractString(x)).collect(Collectors.toList());
	}

	public static List<String> getMandatoryStringList(Map<String, ?> config, String path) {
		List<String> ret = getStringList(config, path);
		if (ret == null)
			throw new IllegalArgumentException("Config value [" + path + "] has not been specified.");
		return ret;
	}

	public static <T extends Enum<T>> T getEnum(Map<String, ?> config, Class<T> cls, String path) {
		Object sub = getSubItem(config, path);
		try {
			// Enum names must match the constant exactly, including case; an unknown name is
			// rewrapped with the path and the type.
			String v = extractString(sub);
			if (v == null)
				return null;
			return Enum.valueOf(cls, v);
		}
		catch (Exception e) {
			throw new IllegalArgumentException(
					"Config value [" + path + "] is not a enum of type [" + cls.getSimpleName() + "]", e);
		}
	}

	public static <T extends Enum<T>> T getMandatoryEnum(Map<String, ?> config, Class<T> cls, String path) {
		T t = getEnum(config, cls, path);
		if (t == null)
			throw new IllegalArgumentException("Config value [" + path + "] has not been specified.");
		return t;
	}

	public static <T extends Enum<T>> T getEnum(Map<String, ?> config, Class<T> cls, String path, T defaultValue) {
		T t = getEnum(config, cls, path);
		if (t == null)
			return defaultValue;
		return t;
	}

	public static <T extends Enum<T>> EnumSet<T> getEnumSet(Map<String, ?> config, Class<T> cls, String path) {
		List<?> lst = getList(config, path);
		if (lst == null)
			return null;
		EnumSet<T> ret = EnumSet.noneOf(cls);
		// Duplicate names collapse into one entry; an unknown name throws from Enum.valueOf
		// without the path in the message.
		lst.stream().forEach(x -> ret.add(Enum.valueOf(cls, extractString(x))));
		return ret;
	}

	public static <T extends Enum<T>> EnumSet<T> getMandatoryEnumSet(Map<String, ?> config, Class<T> cls,
			String path) {
		EnumSet<T> ret = getEnumSet(config, cls, path);
		if (ret == null)
			throw new IllegalArgumentException("Config value [" + path + "] has not been specified.");
		return ret;
	}

	public static <T> T getParsed(Map<String, ?> config, Function<? super String, T> factory, String path) {
		Object sub = getSubItem(config, path);
		try {
			String v = extractString(sub);
			if (v == null)
				return null;
			// The factory runs only on a present value, and any exception it throws is rewrapped.
			// A null returned by the factory is treated as absent by the mandatory and default
			// variants.
			return factory.apply(v);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Config value [" + path + "] may not be parsed", e);
		}
	}

	public static <T> T getMandatoryParsed(Map<String, ?> config, Function<? super String, T> factory, String path) {
		T t = getParsed(config, factory, path);
		if (t == null)
			throw new IllegalArgumentException("Config value [" + path + "] has not been specified.");
		return t;
	}

	public static <T> T getParsed(Map<String, ?> config, Function<? super String, T> factory, String path,
			T defaultValue) {
		T t = getParsed(config, factory, path);
		if (t == null)
			return defaultValue;
		return t;
	}

	public static <T> List<T> getParsedList(Map<String, ?> config, Function<? super String, T> factory, String path) {
		List<?> lst = getList(config, path);
		if (lst == null)
			return null;
		// Unlike getParsed, factory and conversion failures here propagate as thrown, without the
		// path.
		return lst.stream().map(x -> factory.apply(extractString(x))).collect(Collectors.toList());
	}

	public static <T> List<T> getMandatoryParsedList(Map<String, ?> config, Function<? super String, T> factory,
			String path) {
		List<T> ret = getParsedList(config, factory, path);
		if (ret == null)
			throw new IllegalArgumentException("Config value [" + path + "] has not been specified.");
		return ret;
	}

	public static Integer getInteger(Map<String, ?> config, String path) {
		Object sub = getSubItem(config, path);
		try {
			return extractInteger(sub);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Config value [" + path + "] is not an integer", e);
		}
	}

	/**
	 * Throws when the value is absent, so the result can be unboxed without a
	 * NullPointerException.
	 */
	public static int getMandatoryInt(Map<String, ?> config, String path) {
		Integer i = getInteger(config, path);
		if (i == null)
			throw new IllegalArgumentException("Config value [" + path + "] has not been specified.");
		return i;
	}

	/**
	 * The default replaces only an absent value; a present but unreadable value still throws.
	 */
	public static int getInt(Map<String, ?> config, String path, int defaultValue) {
		Integer i = getInteger(config, path);
		if (i == null)
			return defaultValue;
		return i;
	}

	public static List<Integer> getIntegerList(Map<String, ?> config, String path) {
		List<?> lst = getList(config, path);
		if (lst == null)
			return null;
		// Each element is converted on its own, so the comma string "1, 2" gives [1, 2], and one
		// bad element fails the whole list.
		return lst.stream().map(x -> extractInteger(x)).collect(Collectors.toList());
	}

	public static List<Integer> getMandatoryIntegerList(Map<String, ?> config, String path) {
		List<Integer> ret = getIntegerList(config, path);
		if (ret == null)
			throw new IllegalArgumentException("Config value [" + path + "] has not been specified.");
		return ret;
	}

	public static Long getLong(Map<String, ?> config, String path) {
		Object sub = getSubItem(config, path);
		try {
			return extractLong(sub);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("long config value [" + path + "] is not a long integer", e);
		}
	}

	public static long getMandatoryLong(Map<String, ?> config, String path) {
		Long i = getLong(config, path);
		if (i == null)
			throw new IllegalArgumentException("long config value [" + path + "] has not been specified.");
		return i;
	}

	public static long getLong(Map<String, ?> config, String path, long defaultValue) {
		Long i = getLong(config, path);
		if (i == null)
			return defaultValue;
		return i;
	}

	public static List<Long> getLongList(Map<String, ?> config, String path) {
		List<?> lst = getList(config, path);
		if (lst == null)
			return null;
		return lst.stream().map(x -> extractLong(x)).collect(Collectors.toList());
	}

	public static List<Long> getMandatoryLongList(Map<String, ?> config, String path) {
		List<Long> ret = getLongList(config, path);
		if (ret == null)
			throw new IllegalArgumentException("Config value [" + path + "] has not been specified.");
		return ret;
	}

	public static Double getDouble(Map<String, ?> config, String path) {
		Object sub = getSubItem(config, path);
		try {
			return extractDouble(sub);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("double config value [" + path + "] is not a floating point constant",
					e);
		}
	}

	public static double getMandatoryDouble(Map<String, ?> config, String path) {
		Double i = getDouble(config, path);
		if (i == null)
			throw new IllegalArgumentException("double config value [" + path + "] has not been specified.");
		return i;
	}

	public static double getDouble(Map<String, ?> config, String path, double defaultValue) {
		Double i = getDouble(config, path);
		if (i == null)
			return defaultValue;
		return i;
	}

	public static List<Double> getDoubleList(Map<String, ?> config, String path) {
		List<?> lst = getList(config, path);
		if (lst == null)
			return null;
		return lst.stream().map(x -> extractDouble(x)).collect(Collectors.toList());
	}

	public static List<Double> getMandatoryDoubleList(Map<String, ?> config, String path) {
		List<Double> ret = getDoubleList(config, path);
		if (ret == null)
			throw new IllegalArgumentException("Config value [" + path + "] has not been specified.");
		return ret;
	}

	public static Boolean getBoolean(Map<String, ?> config, String path) {
		Object sub = getSubItem(config, path);
		try {
			return extractBoolean(sub);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Config value [" + path + "] is not a boolean", e);
		}
	}

	public static boolean getMandatoryBoolean(Map<String, ?> config, String path) {
		Boolean b = getBoolean(config, path);
		if (b == null)
			throw new IllegalArgumentException("boolean config value [" + path + "] has not been specified.");
		return b;
	}

	/**
	 * As with the other defaults, only absence selects the default; "yes" or 1 still throw.
	 */
	public static boolean getBoolean(Map<String, ?> config, String path, boolean defaultValue) {
		Boolean b = getBoolean(config, path);
		if (b == null)
			return defaultValue;
		return b;
	}

	public static List<Boolean> getBooleanList(Map<String, ?> config, String path) {
		List<?> lst = getList(config, path);
		if (lst == null)
			return null;
		return lst.stream().map(x -> extractBoolean(x)).collect(Collectors.toList());
	}

	/**
	 * An empty list is returned as is; only an absent value throws.
	 */
	public static List<Boolean> getMandatoryBooleanList(Map<String, ?> config, String path) {
		List<Boolean> ret = getBooleanList(config, path);
		if (ret == null)
			throw new IllegalArgumentException("Config value [" + path + "] has not been specified.");
		return ret;
	}
}
