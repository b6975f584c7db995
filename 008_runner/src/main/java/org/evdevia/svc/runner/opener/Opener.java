package org.evdevia.svc.runner.opener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Opens packages of modules in configured layers. Module.addOpens only serves the source module
 * itself, so this calls the JDK's own implementation, which needs the JVM option
 * --add-opens java.base/java.lang=org.evdevia.svc.runner.
 */
public abstract class Opener {

	public static void addOpens(Module source, String pkg, Module target) {
		if (!source.getPackages().contains(pkg))
			throw new IllegalArgumentException("Module [" + source.getName() + "] has no package [" + pkg + "].");
		try {
			Method implAddOpens = Module.class.getDeclaredMethod("implAddOpens", String.class, Module.class);
			implAddOpens.setAccessible(true);
			implAddOpens.invoke(source, pkg, target);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Opening package [" + pkg + "] of [" + source + "] failed", e.getCause());
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IllegalStateException("Cannot open packages, the JVM needs the option"
					+ " --add-opens java.base/java.lang=" + Opener.class.getModule().getName(), e);
		}
	}
}
