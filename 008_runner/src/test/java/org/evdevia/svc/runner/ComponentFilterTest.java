/*
 * Checks how filters of the form layer/module@version match a holder in the $boot layer, and which
 * filter strings ComponentFilter.of rejects.
 */
package org.evdevia.svc.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ServiceContext;
import org.junit.jupiter.api.Test;

class ComponentFilterTest {

	static class TestComponent implements Component {
		public void start(ServiceContext ctx) {
		}

		public void stop(ServiceContext ctx) {
		}
	}

	@Test
	void filtersMatchLayerModuleWildcardsAndVersion() {
		ComponentHolder h = new ComponentHolder(new TestComponent(), 1);
		// The holder's module must carry a version, or orElseThrow fails the test before any
		// filter is tried.
		String version = h.getModuleVersion().map(Object::toString).orElseThrow();
		assertTrue(ComponentFilter.of("org.evdevia.svc.runner").matches("$boot", h));
		assertTrue(ComponentFilter.of("$boot/org.*.run?er@" + version).matches("$boot", h));
		assertFalse(ComponentFilter.of("$boot/org.*.run?er@0.1").matches("$boot", h));
		assertFalse(ComponentFilter.of("jdbc/org.*").matches("$boot", h));
		// A prefix of the module name doesn't match, so a filter names a whole module or uses a
		// wildcard.
		assertFalse(ComponentFilter.of("org.evdevia.svc").matches("$boot", h));
		// The trailing dot is literal: only ? stands for one character, so "runne." can't match
		// "runner".
		assertFalse(ComponentFilter.of("org.evdevia.svc.runne.").matches("$boot", h));
		assertEquals("jdbc", ComponentFilter.of("jdbc/x").getLayer());
		// An empty module after the slash and an empty version after @ both throw.
		assertThrows(IllegalArgumentException.class, () -> ComponentFilter.of("jdbc/"));
		assertThrows(IllegalArgumentException.class, () -> ComponentFilter.of("x@"));
	}
}
