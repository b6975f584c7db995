package org.evdevia.svc.runner.http;

import jakarta.servlet.Servlet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.ServletMapping;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServicePriority;
import org.evdevia.svc.api.ServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an embedded Jetty on the host and port of its PID and serves each Servlet of the registry
 * at its key, following the registry as servlets come and go.
 */
@ServicePriority(5)
public class HttpComponent extends ComponentSupport implements Component {
	private static final Logger log = LoggerFactory.getLogger(HttpComponent.class);

	public static final String PID = "org.evdevia.svc.runner.http";

	private Server server;
	private AutoCloseable servletListener;

	@Override
	public void start(ServiceContext ctx) throws Exception {
		final ServiceRegistry registry = ctx.getService(ServiceRegistry.class).get();
		final ComponentManager componentManager = ctx.getService(ComponentManager.class).get();
		final ConfigurationEngine configEngine = ctx.getService(ConfigurationEngine.class).get();
		// A new configuration restarts the server.
		addListener(configEngine.listen(PID, config -> {
			stopServer();
			startServer(registry, config);
			componentManager.commit();
		}));
	}

	@Override
	public void stop(ServiceContext ctx) throws Exception {
		closeAllListeners();
		stopServer();
	}

	private synchronized void startServer(ServiceRegistry registry, ConfigWrapper config) {
		final String host = config.getString("host", "127.0.0.1");
		final int port = config.getInt("port", 8080);
		final Server s = new Server();
		final ServerConnector connector = new ServerConnector(s);
		connector.setHost(host);
		connector.setPort(port);
		s.addConnector(connector);
		final ServletContextHandler context = new ServletContextHandler("/");
		s.setHandler(context);
		try {
			s.start();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot start HTTP server on [" + host + ":" + port + "]", e);
		}
		log.info("Started HTTP server on [{}:{}].", host, port);
		server = s;
		// The callbacks keep to this server's handler, so late calls for a stopped one do no harm. The
		// registry calls them on its pool, so the "removed" of a servlet may come after the "added" of
		// the one that replaces it: an "added" replaces what is served at its key, and a "removed"
		// takes away only the servlet it names.
		final ServletHandler handler = context.getServletHandler();
		final Map<String, Servlet> served = new HashMap<>();
		servletListener = registry.listenAll(Servlet.class, (key, servlet) -> addServlet(handler, served, key, servlet),
				(key, servlet) -> removeServlet(handler, served, key, servlet));
	}

	private static void addServlet(ServletHandler handler, Map<String, Servlet> served, String key, Servlet servlet) {
		synchronized (handler) {
			removeServlet(handler, served, key, served.get(key));
			served.put(key, servlet);
			handler.addServletWithMapping(new ServletHolder(key, servlet), key);
		}
		log.info("Serving servlet [{}] at [{}].", servlet.getClass().getName(), key);
	}

	private static void removeServlet(ServletHandler handler, Map<String, Servlet> served, String key, Servlet servlet) {
		ServletHolder holder;
		synchronized (handler) {
			if (!served.remove(key, servlet)) {
				return;
			}
			holder = handler.getServlet(key);
			handler.setServletMappings(Arrays.stream(handler.getServletMappings())
					.filter(m -> !key.equals(m.getServletName())).toArray(ServletMapping[]::new));
			handler.setServlets(Arrays.stream(handler.getServlets()).filter(h -> h != holder).toArray(ServletHolder[]::new));
		}
		if (holder != null) {
			try {
				holder.stop();
			} catch (Exception e) {
				log.warn("Error stopping servlet at [{}]", key, e);
			}
			log.info("Stopped serving [{}].", key);
		}
	}

	private synchronized void stopServer() {
		try {
			if (servletListener != null) {
				servletListener.close();
			}
			if (server != null) {
				server.stop();
				log.info("Stopped HTTP server.");
			}
		} catch (Exception e) {
			log.warn("Error stopping HTTP server", e);
		} finally {
			servletListener = null;
			server = null;
		}
	}
}
