/*
 * Traces the callbacks of a single-key listener and an all-keys listener while services are added
 * and removed and the listeners closed. DirectContext runs each manipulator inline, so the events
 * arrive in a fixed order.
 */
package org.evdevia.svc.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceInfo;
import org.junit.jupiter.api.Test;

class ServiceRegistryImplTest {

	/** Runs manipulators at once, so listener calls happen in order. */
	static class DirectContext implements ServiceContext {
		public <T> Optional<T> getService(Class<T> iface) {
			return Optional.empty();
		}

		public void scheduleManipulator(Runnable runnable) {
			runnable.run();
		}

		public void synchronize(long millis) {
		}
	}

	@Test
	void listenersGetEveryAddedServiceOnceAndItsRemoval() throws Exception {
		ServiceRegistryImpl r = new ServiceRegistryImpl();
		r.start(new DirectContext());
		List<String> events = new ArrayList<>();
		r.addService("a", CharSequence.class, "A");
		// "A" is registered before either listener, so both report it on registration: the two "+a
		// A" events.
		AutoCloseable one = r.listen("a", CharSequence.class, s -> events.add("+a " + s), s -> events.add("-a " + s));
		AutoCloseable all = r.listenAll(CharSequence.class, (k, s) -> events.add("+" + k + " " + s), (k, s) -> events.add("-" + k + " " + s));
		// Only the all-keys listener reports b, and the Runnable under key a matches neither
		// listener's type.
		r.addService("b", CharSequence.class, "B");
		r.addService("a", Runnable.class, () -> {
		});
		// A key holds one service per type, so adding b again throws.
		assertThrows(IllegalStateException.class, () -> r.addService("b", CharSequence.class, "X"));
		assertEquals(List.of("a", "b"), r.listServices(CharSequence.class.getName()).stream().map(ServiceInfo::getKey).toList());
		assertEquals(3, r.listServices().size());
		r.removeService("a", CharSequence.class);
		// Removing again, or with a type that isn't registered, returns false and adds no event.
		assertFalse(r.removeService("a", CharSequence.class));
		assertFalse(r.removeService("a", Integer.class));
		one.close();
		// Closing the all-keys listener reports b, still registered, as removed: the final "-b B";
		// c, added after the closes, reports nothing.
		all.close();
		r.addService("c", CharSequence.class, "C");
		assertEquals(List.of("+a A", "+a A", "+b B", "-a A", "-a A", "-b B"), events);
	}
}
