/*
 * Tests VariableSubstition.substConfigProps on properties: nested and escaped references,
 * environment defaults, cycles and failures.
 */
package org.evdevia.svc.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class VariableSubstitionTest {

	/**
	 * Takes key and value pairs in turn.
	 */
	private static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	@Test
	void nestedVariablesEscapesAndDefaults() {
		// In a, ${c${d}} first expands d to 1 and then reads c1, while the escaped \${b\} stays a
		// literal ${b}.
		Properties p = props("a", "${b}-${c${d}}-\\${b\\}", "b", "B", "c1", "C", "d", "1", "e", "${env:SVC_NO_SUCH_VAR:-def}");
		assertEquals("B-C-${b}", VariableSubstition.substConfigProps("a", p));
		assertEquals("def", VariableSubstition.substConfigProps("e", p));
	}

	@Test
	void cyclesAndUnknownEnvironmentFail() {
		assertThrows(IllegalArgumentException.class, () -> VariableSubstition.substConfigProps("a", props("a", "${b}", "b", "${a}")));
		// A cycle that a reaches only through b is found too.
		assertThrows(IllegalArgumentException.class, () -> VariableSubstition.substConfigProps("a", props("a", "${b}", "b", "${c}", "c", "${b}")));
		// An unset environment variable without a :- default throws.
		assertThrows(IllegalArgumentException.class, () -> VariableSubstition.substConfigProps("a", props("a", "${env:SVC_NO_SUCH_VAR}")));
		assertThrows(IllegalArgumentException.class, () -> VariableSubstition.substConfigProps("a:b", props()));
	}
}
