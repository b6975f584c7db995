package org.evdevia.util.aop;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the AOP library's proxy factory: its proxies call the service, with no advice
 * around the calls.
 */
public class ProxyFactory {

	@SuppressWarnings("unchecked")
	public <T> T getTypedProxy(Object service, Class<T> iface) {
		return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, (proxy, method, args) -> {
			try {
				return method.invoke(service, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}
}
