/*
 * Compiles a small plug-in module at test time, then starts the whole runner and drives its
 * components, layers, configuration and shutdown through the public services. A second test checks
 * that a manipulator job counts as pending while it runs. After each change the test calls
 * synchronize to wait for the scheduled work before it asserts.
 */
package org.evdevia.svc.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.spi.ToolProvider;

import org.evdevia.svc.api.ComponentInfo;
import org.evdevia.svc.api.ComponentLayerInfo;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentState;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ModuleInfo;
import org.evdevia.svc.api.ServiceRegistry;
import org.junit.jupiter.api.Test;

/**
 * Starts the runner on the test etc folder with a plug-in layer compiled here.
 */
class RunnerTest {

	/**
	 * Plug-in sources, keyed by their path below the source root; TestComponent registers a
	 * greeting supplier each time the org.evdevia.test configuration arrives, commits, and removes
	 * the supplier on stop.
	 */
	private static final Map<String, String> PLUGIN = Map.of(
			"module-info.java", """
					module test.plugin {
						requires org.evdevia.svc.api;
						provides org.evdevia.svc.api.Component with test.plugin.TestComponent;
					}""",
			"test/plugin/internal/Hidden.java", "package test.plugin.internal; public class Hidden {}",
			"test/plugin/TestComponent.java", """
					package test.plugin;
					import java.util.function.Supplier;
					import org.evdevia.svc.api.*;
					public class TestComponent extends ComponentSupport implements Component {
						public void start(ServiceContext ctx) {
							ServiceRegistry r = ctx.getService(ServiceRegistry.class).get();
							addListener(ctx.getService(ConfigurationEngine.class).get().listen("org.evdevia.test", cw -> {
								r.removeService("test.greeting", Supplier.class);
								r.addService("test.greeting", Supplier.class, (Supplier<String>) () -> cw.getString("greeting"));
								ctx.getService(ComponentManager.class).get().commit();
							}));
						}
						public void stop(ServiceContext ctx) {
							closeAllListeners();
							ctx.getService(ServiceRegistry.class).get().removeService("test.greeting", Supplier.class);
						}
					}""");

	/**
	 * Writes each source under svc.test.dir/test-src and compiles them, with the api module on the
	 * module path, into test-layers/plugins/test.plugin.
	 */
	private static void compilePlugin() throws Exception {
		Path target = Path.of(System.getProperty("svc.test.dir"));
		Path src = target.resolve("test-src/test.plugin");
		for (Map.Entry<String, String> e : PLUGIN.entrySet()) {
			Files.createDirectories(src.resolve(e.getKey()).getParent());
			Files.writeString(src.resolve(e.getKey()), e.getValue());
		}
		// The api location is taken from where the boot layer loaded the api module, so the
		// plug-in compiles against the same classes.
		String api = Path.of(ModuleLayer.boot().configuration().findModule("org.evdevia.svc.api").get().reference()
				.location().get()).toString();
		List<String> args = new ArrayList<>(List.of("--module-path", api, "-d",
				target.resolve("test-layers/plugins/test.plugin").toString()));
		PLUGIN.keySet().forEach(f -> args.add(src.resolve(f).toString()));
		// javac returns 0 on success; any compile error fails the test here.
		assertEquals(0, ToolProvider.findFirst("javac").get().run(System.out, System.err, args.toArray(String[]::new)));
	}

	private static ComponentState state(ComponentManager cm) {
		// State of the first component that matches plugins/test.*, or null when none is listed.
		return cm.listComponents("plugins/test.*").stream().map(ComponentInfo::getState).findFirst().orElse(null);
	}

	@SuppressWarnings("unchecked")
	private static String greeting(ServiceRegistry sr) {
		// Calls the registered supplier, so the result reflects the configuration at the time of
		// the call; null when nothing is registered.
		return sr.getService("test.greeting", Supplier.class).map(s -> (String) s.get()).orElse(null);
	}

	@Test
	void runnerStartsLayersComponentsAndConfiguration() throws Exception {
		compilePlugin();
		ServiceContextImpl ctx = new ServiceContextImpl();
		ctx.start();
		ctx.synchronize(10000);
		ComponentManager cm = ctx.getService(ComponentManager.class).get();
		ServiceRegistry sr = ctx.getService(ServiceRegistry.class).get();
		ConfigurationEngine ce = ctx.getService(ConfigurationEngine.class).get();

		// $boot is listed first, and plugins names $boot as its parent.
		assertEquals(List.of("$boot", "plugins"), cm.listLayers().stream().map(ComponentLayerInfo::getLabel).toList());
		assertEquals("$boot", cm.listLayers().get(1).getParent());
		assertEquals(ComponentState.COMMITTED, state(cm));
		// A vars marker reads a property, a plain value and a secret from the environment.
		assertEquals("Hello svc s3cret", greeting(sr));
		assertEquals("override", ce.getPid("org.evdevia.replaced").get().getString("value"));
		Module plugin = sr.getService("test.greeting", Supplier.class).get().getClass().getModule();
		// The package is open to the module of this test class, as the configured opens directive
		// asks.
		assertTrue(plugin.isOpen("test.plugin.internal", RunnerTest.class.getModule()));
		// A module's info can be sent to another process.
		ModuleInfo module = cm.listModules().stream().filter(m -> m.getVersion().isPresent()).findFirst().get();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
			oos.writeObject(module);
		}
		ModuleInfo copy = (ModuleInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// A compareTo of 0 means the copy sorts like the original; the location is checked on its
		// own.
		assertEquals(0, module.compareTo(copy));
		assertEquals(module.getLocation(), copy.getLocation());

		// Stopping takes a layer/module filter, while the start below uses a wildcard without a
		// layer.
		cm.stopComponent("plugins/test.plugin");
		ctx.synchronize(10000);
		assertEquals(ComponentState.STOPPED, state(cm));
		// The component's stop removes the greeting supplier.
		assertEquals(null, greeting(sr));
		cm.startComponent("test.plu?in");
		ctx.synchronize(10000);
		assertEquals(ComponentState.COMMITTED, state(cm));

		// An edited file reaches its listener again.
		Path yaml = Config.getEtcDir().resolve("adm.d/test.yaml");
		String original = Files.readString(yaml);
		try {
			Files.writeString(yaml, original.replace("${svc.test.greeting}", "Bye"));
			// Polls up to 100 times at 100 ms, about 10 seconds, for the edit to reach the
			// listener.
			for (int i = 0; i < 100 && !"Bye svc s3cret".equals(greeting(sr)); ++i)
				Thread.sleep(100);
			assertEquals("Bye svc s3cret", greeting(sr));
		} finally {
			// The file is restored even when the assertion fails, so later runs start from the
			// same content.
			Files.writeString(yaml, original);
		}
		// Waits until the restored file is applied, so the reload below doesn't race a pending
		// change.
		for (int i = 0; i < 100 && !"Hello svc s3cret".equals(greeting(sr)); ++i)
			Thread.sleep(100);

		// Reloading the layer brings the component back to COMMITTED.
		cm.reloadLayer("plugins", 10000);
		ctx.synchronize(10000);
		assertEquals(ComponentState.COMMITTED, state(cm));

		// A listener that the stop calls and that outlasts its timeout doesn't keep the registry and
		// configuration running.
		sr.listen("test.greeting", Supplier.class, s -> {
		}, s -> {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// The removal listener sleeps 3000 ms against a stop timeout of 1000 ms.
		ctx.stop(1000);
		assertEquals(ComponentState.STOPPED, state(cm));
	}

	@Test
	void aJobIsCountedBeforeItRuns() throws Exception {
		// The context is never started; the test only uses its manipulator queue.
		ServiceContextImpl ctx = new ServiceContextImpl();
		AtomicInteger uncounted = new AtomicInteger();
		// 200 rounds, each waiting on its latch, so only one job runs at a time.
		for (int i = 0; i < 200; ++i) {
			CountDownLatch done = new CountDownLatch(1);
			ctx.scheduleManipulator(() -> {
				// If the running job weren't counted, synchronize would return now.
				try {
					// A result of 0 marks a round in which the running job wasn't counted as
					// pending.
					if (ctx.waitForManipulatorDecrement(1) == 0)
						uncounted.incrementAndGet();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				done.countDown();
			});
			done.await();
		}
		// Every one of the 200 jobs must have been counted while it ran.
		assertEquals(0, uncounted.get());
	}
}
