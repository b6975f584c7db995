/*
 * Reads YAML and properties configuration through ConfigurationFiles and checks the pid rules, the
 * secret and vars markers, and a YAML write and read. Each YAML section, separated by ---, becomes
 * the map of its service.pid.
 */
package org.evdevia.svc.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.evdevia.svc.api.ConfigWrapper;
import org.junit.jupiter.api.Test;

class ConfigurationFilesTest {

	/**
	 * Feeds the string to readYaml as UTF-8; the result maps each pid to its configuration.
	 */
	private static Map<String, Map<String, ?>> read(String yaml) throws Exception {
		return ConfigurationFiles.readYaml(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)), "test");
	}

	@Test
	void sectionsNeedAValidPid() throws Exception {
		// Four sections: a valid one, one with an invalid pid, one with no pid and a second a.b.
		var configs = read("service.pid: a.b\nx: 1\n---\nservice.pid: Bad\n---\ny: 2\n---\nservice.pid: a.b\nx: 2\n");
		// Sections without a valid pid are dropped without error, and x takes its value from the
		// last a.b section.
		assertEquals(Map.of("a.b", Map.of("service.pid", "a.b", "x", 2)), configs);
	}

	@Test
	void markersBecomeSuppliersThatHideTheirValues() throws Exception {
		var cfg = read("""
				service.pid: a.b
				db:
				  user: u
				  url:
				    service.type: vars
				    expr: "${ref:user}@${env:SVC_NO_SUCH_VAR:-host}/${ref:pw}"
				  pw: {service.type: secret, scheme: void, key: k, def: d}
				""").get("a.b");
		ConfigWrapper db = new ConfigWrapper("a.b", cfg).getSubTree("db");
		// ${ref:user} reads u from the same map, and the unset environment variable falls back to
		// host; the pw reference adds nothing to the result.
		assertEquals("u@host/", db.getString("url"));
		// toString shows only the expression, or the scheme and key, never a resolved value or the
		// default d.
		assertEquals("vars(${ref:user}@${env:SVC_NO_SUCH_VAR:-host}/${ref:pw})", db.getContent().get("url").toString());
		assertEquals("secret(void:k)", db.getContent().get("pw").toString());
		// Written and read again, the markers are equal to the ones read first, next to a second section.
		var out = new ByteArrayOutputStream();
		// The second section shows that writeYaml keeps each pid in its own section.
		ConfigurationFiles.writeYaml(out, "test", Map.of("a.b", cfg, "c.d", Map.of("service.pid", "c.d")));
		var again = read(out.toString(StandardCharsets.UTF_8));
		// Equality holds because the suppliers compare by their own fields, not by the map they
		// read from.
		assertEquals(cfg, again.get("a.b"));
		assertEquals(Map.of("service.pid", "c.d"), again.get("c.d"));
	}

	@Test
	void malformedMarkersRejectTheFile() {
		// A secret without a key, a vars marker with an unknown extra field and an unknown
		// service.type each throw.
		assertThrows(IllegalArgumentException.class, () -> read("service.pid: a.b\ns: {service.type: secret, scheme: env}\n"));
		assertThrows(IllegalArgumentException.class, () -> read("service.pid: a.b\ns: {service.type: vars, expr: x, y: z}\n"));
		assertThrows(IllegalArgumentException.class, () -> read("service.pid: a.b\ns: {service.type: other}\n"));
	}

	@Test
	void propertiesFilesTakeTheirPidFromTheFileName() throws Exception {
		var in = new ByteArrayInputStream("service.pid=wrong.pid\na.b=secret::env:X\nc=1\n".getBytes(StandardCharsets.UTF_8));
		// The pid passed in overrides the one written in the file.
		Map<String, ?> cfg = ConfigurationFiles.readProperties(in, "good.pid", "test");
		assertEquals("good.pid", cfg.get("service.pid"));
		// Dotted keys become nested maps, but service.pid stays a flat key, so no "service" map
		// appears.
		assertFalse(cfg.containsKey("service"));
		assertInstanceOf(SecretSupplier.class, ((Map<?, ?>) cfg.get("a")).get("b"));
	}
}
