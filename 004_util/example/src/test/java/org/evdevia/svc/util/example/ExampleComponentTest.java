/*
 * Starts a runner and its HTTP component on the test etc folder through reflection, then adds and
 * removes a DataSource under the key "sample". It checks the JSON-RPC url before, during and after
 * these changes. Each registry change is followed by synchronize, so the component has reacted
 * before the next request. post stores each reply in the static body for the next assertion.
 */
package org.evdevia.svc.util.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;

import javax.sql.DataSource;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.junit.jupiter.api.Test;

/**
 * Publishes the example over HTTP while its DataSource is registered, in a runner started on the
 * test etc folder.
 */
class ExampleComponentTest {

	private static String body;

	private static int post(String json) throws IOException {
		// Setting doOutput makes HttpURLConnection send a POST.
		HttpURLConnection c = (HttpURLConnection) URI.create("http://127.0.0.1:28181/example/rpc").toURL().openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		// Statuses of 400 and up carry their text on the error stream, which can be null, and the
		// body is then empty.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return status;
	}

	@Test
	void publishedWhileItsDataSourceIsRegistered() throws Exception {
		// The runner and the HTTP part are on the class path; javac can't see the runner's package.
		ServiceContext ctx = (ServiceContext) Class.forName("org.evdevia.svc.runner.ServiceContextImpl").getConstructor().newInstance();
		ctx.getClass().getMethod("start").invoke(ctx);
		Component http = (Component) Class.forName("org.evdevia.svc.runner.http.HttpComponent").getConstructor().newInstance();
		try {
			http.start(ctx);
			ctx.synchronize(10000);
			// With no DataSource registered the url answers 405, not a JSON-RPC reply.
			assertEquals(405, post("{}"));
			ServiceRegistry registry = ctx.getService(ServiceRegistry.class).get();
			// Every method called on the proxy opens a new connection to the same named in-memory
			// H2 database.
			DataSource h2 = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DataSource.class },
					(proxy, method, args) -> DriverManager.getConnection("jdbc:h2:mem:example"));
			registry.addService("sample", DataSource.class, h2);
			ctx.synchronize(10000);
			assertEquals(200, post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"sum\",\"params\":[2,40]}"));
			assertEquals("{\"jsonrpc\":\"2.0\",\"result\":42,\"id\":1}", body);
			post("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"info\"}");
			// The fields of DatabaseInfo become the keys of the JSON result.
			assertEquals("{\"jsonrpc\":\"2.0\",\"result\":{\"product\":\"H2\",\"version\":\"2.3.232 (2024-08-11)\",\"url\":\"jdbc:h2:mem:example\"},\"id\":2}", body);
			post("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"nosuch\",\"params\":[]}");
			// -32601 is the JSON-RPC error code for a method that does not exist.
			assertEquals("{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32601,\"message\":\"Method not found: [nosuch]\"},\"id\":3}", body);

			registry.removeService("sample", DataSource.class);
			ctx.synchronize(10000);
			// After the DataSource is removed the url answers 405 again, and adding it back
			// publishes the service once more.
			assertEquals(405, post("{}"));
			registry.addService("sample", DataSource.class, h2);
			ctx.synchronize(10000);
			assertEquals(200, post("{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"sum\",\"params\":[1,1]}"));
		} finally {
			http.stop(ctx);
			ctx.getClass().getMethod("stop", int.class).invoke(ctx, 10000);
		}
	}
}
