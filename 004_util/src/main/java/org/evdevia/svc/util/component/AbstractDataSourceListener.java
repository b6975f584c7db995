/*
 * Base for listeners that react to a service of type T appearing or leaving, and that expose
 * objects as JSON-RPC endpoints. Each endpoint is a JsonRpcServlet built from a URL, an interface
 * and a target. It is then registered in the service registry as a Servlet under that URL. The
 * proxy variants first wrap the service through a ProxyFactory, so calls pass through the proxy.
 * Core services such as the scheduler are fetched from the context on demand.
 */
package org.evdevia.svc.util.component;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.Servlet;

import java.util.concurrent.ScheduledExecutorService;

import org.evdevia.jackson.rpc2.JsonRpcServlet;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.util.voc.FieldAccessStrategy;
import org.evdevia.util.aop.ProxyFactory;

public abstract class AbstractDataSourceListener<T> extends ComponentSupport implements ServiceListener<T> {
	protected ServiceContext serviceContext;
	protected ServiceRegistry serviceRegistry;

	public AbstractDataSourceListener(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
		this.serviceRegistry = this.serviceContext.getService(ServiceRegistry.class).get();
	}

	/**
	 * FIELD hides every accessor kind, then shows fields of any visibility, so private fields are
	 * mapped and getters or setters are ignored; GETTER or null keeps Jackson's default
	 * getter-based detection.
	 */
	public static ObjectMapper createObjectMapper(FieldAccessStrategy accessStrategy) {
		ObjectMapper objectMapper = new ObjectMapper();
		if (accessStrategy == FieldAccessStrategy.FIELD) {
			objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
			objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		}
		return objectMapper;
	}

	protected void addJsonRpcServlet(
		String serviceUrl, Object target, Class<?> serviceInterface, String requestThreadLocalKey,
		FieldAccessStrategy accessStrategy) {
		addJsonRpcServlet(serviceUrl, target, serviceInterface, requestThreadLocalKey, createObjectMapper(accessStrategy));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void addJsonRpcServlet(
		String serviceUrl, Object target, Class<?> serviceInterface, String requestThreadLocalKey,
		ObjectMapper objectMapper) {
		// The raw Class cast lets a wildcard interface type pass where the servlet expects a type
		// matching the target.
		JsonRpcServlet rpcServlet = new JsonRpcServlet(serviceUrl, (Class) serviceInterface, target, requestThreadLocalKey,
			objectMapper);
		addService(serviceRegistry, serviceUrl, Servlet.class, rpcServlet);
	}

	protected void addServlet(String serviceUrl, Servlet target, String requestThreadLocalKey) {
		addService(serviceRegistry, serviceUrl, Servlet.class, target);
	}

	protected <U> void addProxyJsonRpcServlet(
		ProxyFactory proxyFactory, String serviceUrl, U service, Class<U> serviceInterface, String requestThreadLocalKey,
		FieldAccessStrategy fieldAccessStrategy) {
		// The servlet is given this proxy, not the bare service.
		U serviceProxy = proxyFactory.getTypedProxy(service, serviceInterface);
		addJsonRpcServlet(serviceUrl, serviceProxy, serviceInterface, requestThreadLocalKey, fieldAccessStrategy);
	}

	protected <U> void addProxyJsonRpcServlet(
		ProxyFactory proxyFactory,
		String serviceUrl, U service, Class<U> serviceInterface, String requestThreadLocalKey, ObjectMapper objectMapper) {
		U serviceProxy = proxyFactory.getTypedProxy(service, serviceInterface);
		addJsonRpcServlet(serviceUrl, serviceProxy, serviceInterface, requestThreadLocalKey, objectMapper);
	}

	protected CoreService getCoreService() {
		// Looked up on every call rather than cached.
		return serviceContext.getService(CoreService.class).get();
	}

	protected ScheduledExecutorService getScheduledExecutorService() {
		return getCoreService().getScheduledExecutorService();
	}

}
