/*
 * Tests layer keys built from parent chains, the checks on labels and parents, and the layers and
 * opens directives read from the test etc folder.
 */
package org.evdevia.svc.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LayerConfigTest {

	private static LayerConfig layer(String label, String parent) {
		// The path is just the label; these checks don't touch the file system.
		return LayerConfig.ofUnresolved(label, Path.of(label), parent, List.of());
	}

	@Test
	void keysChainTheParentLabels() {
		Map<String, LayerConfig> m = Map.of("a", layer("a", null), "b", layer("b", "a"), "c", layer("c", "b"));
		// The key joins the labels from the root down: c's parent is b and b's parent is a, giving
		// a.b.c.
		assertEquals("a.b.c", m.get("c").resolve(m));
		assertEquals("a.b", m.get("c").getParentKey());
		// An unknown parent and a layer that is its own parent fail on resolve, while $boot as a
		// label or as a parent is refused at construction.
		assertThrows(IllegalArgumentException.class, () -> layer("x", "y").resolve(m));
		assertThrows(IllegalArgumentException.class, () -> layer("x", "x").resolve(m));
		assertThrows(IllegalArgumentException.class, () -> layer("$boot", null));
		assertThrows(IllegalArgumentException.class, () -> layer("x", "$boot"));
		// A layer without a parent has no parent key.
		assertThrows(IllegalArgumentException.class, () -> layer("x", null).getParentKey());
	}

	@Test
	void configuredLayersAndOpensDirectives() {
		var layers = Config.getSortedLayerConfigs();
		// The test etc folder configures the plugins layer and no other.
		assertEquals(List.of("plugins"), List.copyOf(layers.keySet()));
		var open = layers.get("plugins").getOpens().get(0);
		assertEquals(List.of("test.plugin", "test.plugin.internal", "org.evdevia.svc.runner"),
				List.of(open.getSourceModule(), open.getSourcePackage(), open.getTargetModule()));
		// A directive needs a slash between module and package, and a non-empty target after the
		// equals sign.
		assertThrows(IllegalArgumentException.class, () -> OpensDirective.of("module.package=target"));
		assertThrows(IllegalArgumentException.class, () -> OpensDirective.of("module/package="));
	}
}
