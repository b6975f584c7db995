package org.evdevia.svc.runner;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableSubstition {

	private final static int DELIM_START_LEN = 2;
	private final static int DELIM_STOP_LEN = 1;

	/**
	 * A backslash before "${" or "}" escapes it, so it is not taken as a delimiter.
	 */
	private static final Pattern DELIM_START = Pattern.compile("(?<!\\\\)\\$\\{");
	private static final Pattern DELIM_STOP = Pattern.compile("(?<!\\\\)\\}");
	/**
	 * Quoted because a bare "$" in a replacement string is read as a group reference.
	 */
	private static final String DOLLAR_REPL = Matcher.quoteReplacement("$");
		
	/**
	 * Resolves the innermost placeholder first, its value before it is put in, then rescans the
	 * whole result.
	 */
	private static String substVars(String val, final String currentKey, final Map<String, String> cycleMap, final Function<String, String> accessor)
	throws IllegalArgumentException {

		// Put the current key in the cycle map
		cycleMap.put(currentKey, currentKey);

		int stopDelim = -1;
		int startDelim = -1;

		Matcher stopMatcher = DELIM_STOP.matcher(val);
		Matcher startMatcher = DELIM_START.matcher(val);
		// Take the first "}" and the last "${" before it. For "a}${b}" the stop at index 1 has no
		// start before it, so the next stop at 5 pairs with the start at 2 and yields "b".
		do {
			if (!stopMatcher.find()) {
				// No more stop delimiters
				return val;
			}

			stopDelim = stopMatcher.start();

			if (!startMatcher.find(0)) {
				// No more start delimiters
				return val;
			}

			startDelim = startMatcher.start();
			// Find corresponding start nearest to stop
			while (startMatcher.find() && (startMatcher.start() < stopDelim)) {
				startDelim = startMatcher.start();
			}

		} while (startDelim > stopDelim && stopDelim >= 0);


		String variable = val.substring(startDelim + DELIM_START_LEN, stopDelim);

		// Check for the property in the cycle map, an exception is thrown if a property cycle has been detected
		if (cycleMap.get(variable) != null) {
		    throw new IllegalArgumentException(
                    "Recursive reference to variable [" + variable
		            + "].");
		}

		// Get the value of the deepest nested variable placeholder
		String substValue = accessor.apply(variable);
        if (substValue == null) {
            throw new IllegalArgumentException(
                    "Reference to unknown variable [" + variable
                    + "].");
        }
		// Resolved with the variable in the cycle map, so a cycle among the variables it refers to
		// is detected as well
		substValue = substVars(substValue, variable, cycleMap, accessor);

		// Remove the current property key from the cycle map
		cycleMap.remove(variable);

		val = val.substring(0, startDelim) + substValue + val.substring(stopDelim + DELIM_STOP_LEN, val.length());

		// Recursively resolve nested variable placeholders
		val = substVars(val, currentKey, cycleMap, accessor);
		return val;
	}

	public static String substVars(final String val, final String currentKey, final Function<String, String> accessor) throws IllegalArgumentException {
		if (val == null) {
			throw new IllegalArgumentException("No value found for key [" + currentKey + "].");
		} else {
			// Escapes are removed only once, after all substitution: \{, \}, \$ and \\ become {,
			// }, $ and \.
			return substVars(val, currentKey, new HashMap<String, String>(), accessor)
					.replaceAll("\\\\\\{", "{").replaceAll("\\\\\\}", "}")
					.replaceAll("\\\\\\$", DOLLAR_REPL).replaceAll("\\\\\\\\",
							"\\\\");
		}
	}

	/**
	 * Group 3 is the default after ":-". For "env:PORT:-8080" the name is PORT and the default is
	 * 8080.
	 */
	public static final Pattern ENV_PATTERN = Pattern.compile("^env:([^:]*)(:-(.*))?$");

	public static String substConfigProps(final String currentKey, final Properties configProps)
	throws IllegalArgumentException {
		// Property names may not contain a colon.
		if (currentKey.contains(":")) {
			throw new IllegalArgumentException("Config property name [" + currentKey + "] contains a colon");
		}
		return substVars(configProps.getProperty(currentKey), currentKey, k -> {
				Matcher m = ENV_PATTERN.matcher(k);
				String ret;
				if (m.matches()) {
					String key = m.group(1);
					// The pattern always has three groups; group 3 is null when no ":-" default is
					// given.
					String def = m.groupCount() == 3 ? m.group(3) : null;
					ret = System.getenv(key);
					// An unset environment variable with no default yields null, which makes
					// substitution fail.
					if (ret == null && def != null) {
						ret =  def;
					}
				} else {
					ret = configProps.getProperty(k);
					if (ret == null) {
						// A name found neither in configProps nor among the system properties
						// becomes "" instead of an error.
						ret = System.getProperty(k, "");
					}
				}
				return ret;
		});
	}

	public static String substSystemProperties(final String val, final String currentKey) throws IllegalArgumentException {
		return substVars(val, currentKey, k -> {
			// An unknown system property is replaced by "" and never raises an error.
			return System.getProperty(k, "");
		});
	}
}
