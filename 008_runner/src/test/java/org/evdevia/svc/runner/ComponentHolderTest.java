/*
 * Tests how holders sort by priority, module and class name, and which state changes a holder
 * allows in which order.
 */
package org.evdevia.svc.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.evdevia.svc.api.ComponentState;
import org.evdevia.svc.api.ServicePriority;
import org.junit.jupiter.api.Test;

class ComponentHolderTest {

	@ServicePriority(5)
	static class Early extends ComponentFilterTest.TestComponent {
	}

	@Test
	void lowerPriorityFirstThenModuleThenClassName() {
		var a = new ComponentHolder(new ComponentFilterTest.TestComponent(), 5);
		var b = new ComponentHolder(new Early(), Early.class.getAnnotation(ServicePriority.class));
		// A null annotation falls back to priority 100, so c sorts last.
		var c = new ComponentHolder(new ComponentFilterTest.TestComponent(), (ServicePriority) null);
		List<ComponentHolder> l = new ArrayList<>(List.of(c, a, b));
		Collections.sort(l);
		// a and b share priority 5 and the same module, so the class name decides:
		// ...ComponentFilterTest$TestComponent comes before ...ComponentHolderTest$Early.
		assertEquals(List.of(a, b, c), l);
		assertEquals(100, c.getPriority());
	}

	@Test
	void stateChangesFollowTheLifecycle() {
		var h = new ComponentHolder(new ComponentFilterTest.TestComponent(), 1);
		// Neither started nor stopping is allowed before starting, and starting twice in a row is
		// refused.
		assertThrows(IllegalStateException.class, h::started);
		assertThrows(IllegalStateException.class, () -> h.stopping(Thread.currentThread()));
		h.starting(Thread.currentThread());
		assertThrows(IllegalStateException.class, () -> h.starting(Thread.currentThread()));
		// After a failed start the holder can be stopped and then started again.
		h.startFailed();
		h.stopping(Thread.currentThread());
		h.stopped();
		h.starting(Thread.currentThread());
		// checkState doesn't throw while the holder is starting, one of the listed states.
		h.checkState(ComponentState.COMMITTED, ComponentState.STARTING);
		h.started();
		assertEquals(ComponentState.COMMITTED, h.getState());
	}
}
