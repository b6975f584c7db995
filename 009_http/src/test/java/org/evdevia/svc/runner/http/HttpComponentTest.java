/*
 * Starts the runner through reflection and sends real HTTP requests to port 28180 to check that
 * registered servlets are served, replaced and removed, and that the monitoring servlets follow
 * their configuration. Each assertion reads the status returned by get and the body and content
 * type it leaves in the static fields. The finally block stops the runner whatever fails.
 */
package org.evdevia.svc.runner.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.monitoring.HealthCheck;
import org.evdevia.svc.api.monitoring.HealthInfo;
import org.evdevia.svc.api.monitoring.HealthStatus;
import org.junit.jupiter.api.Test;

/**
 * Serves registered servlets, the monitoring ones among them, from a runner started on the test
 * etc folder.
 */
class HttpComponentTest {

	/**
	 * Body and content type of the last response, set by get.
	 */
	private static String lastBody;
	private static String lastType;

	private static int get(String path, String accept) throws IOException {
		HttpURLConnection c = (HttpURLConnection) URI.create("http://127.0.0.1:28180" + path).toURL().openConnection();
		if (accept != null)
			c.setRequestProperty("Accept", accept);
		int status = c.getResponseCode();
		// For statuses of 400 and above the body comes from the error stream, which may be null;
		// that gives an empty body.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			lastBody = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		lastType = c.getContentType();
		return status;
	}

	/**
	 * Answers each GET with the given body, so the response shows which instance served it.
	 */
	private static Servlet hello(String body) {
		return new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print(body);
			}
		};
	}

	@Test
	void registeredServletsComeAndGo() throws Exception {
		// The runner and monitoring are on the class path; javac can't see the runner's package.
		ServiceContext ctx = (ServiceContext) Class.forName("org.evdevia.svc.runner.ServiceContextImpl").getConstructor().newInstance();
		ctx.getClass().getMethod("start").invoke(ctx);
		Component monitoring = (Component) Class.forName("org.evdevia.svc.runner.monitoring.MonitoringComponent").getConstructor().newInstance();
		try {
			ctx.synchronize(10000);
			ServiceRegistry registry = ctx.getService(ServiceRegistry.class).get();
			// The servlet is mapped by a registry callback, so the request has to wait for
			// synchronize.
			registry.addService("/hello", Servlet.class, hello("hello"));
			ctx.synchronize(10000);
			assertEquals(200, get("/hello", null));
			assertEquals("hello", lastBody);
			// Registered again back to back, the old servlet's "removed" may run after the new one's "added".
			for (int i = 0; i < 20; ++i) {
				registry.removeService("/hello", Servlet.class);
				registry.addService("/hello", Servlet.class, hello("hello " + i));
				// synchronize lets both callbacks run, and the body must then come from this
				// round's servlet, whatever order they ran in.
				ctx.synchronize(10000);
				assertEquals(200, get("/hello", null));
				assertEquals("hello " + i, lastBody);
			}
			registry.removeService("/hello", Servlet.class);
			ctx.synchronize(10000);
			// With the key removed, nothing is mapped at /hello.
			assertEquals(404, get("/hello", null));

			// Monitoring is started by hand on the same context, after the HTTP server is already
			// running.
			monitoring.start(ctx);
			ctx.synchronize(10000);
			// The memory check is configured to be critical at 0%.
			assertEquals(503, get("/system/health", null));
			assertTrue(lastBody.contains("<title>System Health</title>") && lastBody.contains("system.memory"), lastBody);
			// The plain-text answer holds only the overall status.
			assertEquals(503, get("/system/health", "text/plain"));
			assertEquals("CRITICAL\n", lastBody);
			// Filtered to the components check, the status is 200 and the JSON holds only that
			// result, though memory is critical.
			assertEquals(200, get("/system/health?id=system.components&format=json", null));
			assertTrue(lastBody.startsWith("{\"overallResult\":\"OK\",\"results\":[{\"id\":\"system.components\""), lastBody);
			// The tag filter keeps only checks with that tag, and the format parameter chooses
			// YAML.
			assertEquals(503, get("/system/health?tag=memory&format=yaml", null));
			assertTrue(lastBody.contains("- id: \"system.memory\"") && !lastBody.contains("system.components"), lastBody);
			// An unknown id answers 500.
			assertEquals(500, get("/system/health?id=nosuch", null));
			// A check with null tags must still be listed and evaluated.
			registry.addService("plain", HealthCheck.class, new HealthCheck() {
				@Override
				public HealthInfo call() {
					return new HealthInfo(HealthStatus.OK);
				}

				@Override
				public String getId() {
					return "plain";
				}

				@Override
				public String getDescription() {
					return "A check without explanation";
				}

				@Override
				public List<String> getTags() {
					return null;
				}
			});
			ctx.synchronize(10000);
			assertEquals(200, get("/system/health?id=plain", null));
			assertTrue(lastBody.contains(">OK</td>"), lastBody);
			assertEquals(200, get("/metrics", null));
			// The metrics answer uses the OpenMetrics content type and ends with # EOF.
			assertEquals("application/openmetrics-text; version=1.0.0; charset=utf-8", lastType);
			assertTrue(lastBody.contains("# TYPE system.memory gauge\nsystem.memory 0.0 ") && lastBody.endsWith("# EOF\n"), lastBody);

			// A second configuration replaces the servlets of the first (the test etc watches adm.d).
			Path yaml = Path.of(System.getProperty("svc.runner.etcPath"), "adm.d/test.yaml");
			String original = Files.readString(yaml);
			try {
				// Raising critical to 100 turns the memory check to WARN; the loop polls for up to
				// about 10 seconds for the new configuration.
				Files.writeString(yaml, original.replace("critical: 0", "critical: 100"));
				for (int i = 0; i < 100 && get("/system/health", "text/plain") != 200; ++i)
					Thread.sleep(100);
				assertEquals("WARN\n", lastBody);
				// The metrics servlet is served again after the reconfiguration.
				assertEquals(200, get("/metrics", null));
			} finally {
				Files.writeString(yaml, original);
			}
			// The restored configuration is applied before the stop, so it can't register servlets after it.
			for (int i = 0; i < 100 && get("/system/health", "text/plain") != 503; ++i)
				Thread.sleep(100);

			// Stopping monitoring removes its servlets, so both paths answer 404.
			monitoring.stop(ctx);
			ctx.synchronize(10000);
			assertEquals(404, get("/metrics", null));
			assertEquals(404, get("/system/health", null));
		} finally {
			// stop takes an int timeout and is found through reflection, like start.
			ctx.getClass().getMethod("stop", int.class).invoke(ctx, 10000);
		}
	}
}
