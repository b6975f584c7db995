/*
 * Builds JDK dynamic proxies for a service interface, forwarding every method call to an
 * implementation fetched from a ServiceRegistry at call time. The implementation is found either
 * by key and interface or as any implementation of the interface. Because the target is resolved
 * on each call, a proxy follows services as they are added, removed or replaced in the registry.
 */
package org.evdevia.svc.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public abstract class ServiceProxyFactory {

	private static final class ServiceInvocationHandler<T> implements InvocationHandler {

		private final ServiceRegistry registry;
		private final String key;
		private final Class<T> iface;

		private ServiceInvocationHandler(final ServiceRegistry registry, final String key, final Class<T> iface) {
			this.registry = registry;
			this.key = key;
			this.iface = iface;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// The lookup is repeated on each call and never cached. Throws NoSuchElementException if
			// the service is absent.
			final T t = this.registry.getService(key, this.iface).get();

			try {
				return method.invoke(t, args);
			} catch (InvocationTargetException ite) {
				// Rethrowing the cause gives callers the target's own exception; a checked
				// exception left wrapped and undeclared by the interface would surface as
				// UndeclaredThrowableException.
				throw ite.getCause();
			}
		}

		/**
		 * Object methods such as toString called on the proxy also reach invoke and are forwarded
		 * to the target, so this text appears only when the handler itself is printed.
		 */
		@Override
		public String toString() {
			return "ServiceProxy[" + key + "," + iface.getName() + "]";
		}
	}
	
	private static final class AnyServiceInvocationHandler<T> implements InvocationHandler {

		private final ServiceRegistry registry;
		private final Class<T> iface;

		private AnyServiceInvocationHandler(final ServiceRegistry registry, final Class<T> iface) {
			this.registry = registry;
			this.iface = iface;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Throws NoSuchElementException if no service is present.
			final T t = this.registry.getAny(this.iface).get();

			try {
				return method.invoke(t, args);
			} catch (InvocationTargetException ite) {
				throw ite.getCause();
			}
		}

		@Override
		public String toString() {
			return "AnyServiceProxy[" + iface.getName() + "]";
		}
	}

	/**
	 * The proxy is defined in the interface's class loader and implements only iface, so the
	 * result can be cast to T.
	 */
	@SuppressWarnings("unchecked")
	public static final <T> T getServiceProxy(final ServiceRegistry registry, final String key, final Class<T> iface) {
		return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new ServiceInvocationHandler<>(registry, key, iface));
	}
	
	/**
	 * The keyless variant resolves the target through getAny, so successive calls may reach
	 * different implementations if the registry's choice changes.
	 */
	@SuppressWarnings("unchecked")
	public static final <T> T getServiceProxy(final ServiceRegistry registry, final Class<T> iface) {
		return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new AnyServiceInvocationHandler<>(registry, iface));
	}

}
