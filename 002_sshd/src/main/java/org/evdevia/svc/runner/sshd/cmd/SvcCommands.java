/*
 * Exposes administrative commands that query a service registry, a component manager and a
 * configuration engine, and print the results as text tables or messages to the PrintStream each
 * command receives as its first argument. The three services are looked up once in the constructor
 * and shared by all commands. getCommands returns the names of the twelve public command methods.
 * The table commands size their columns with calcWidth, print a header and then one row per item,
 * and some follow each row with its recorded errors via printThrowables. Null values are shown as
 * "-" through valueOrDash.
 */
package org.evdevia.svc.runner.sshd.cmd;

import java.io.PrintStream;
import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.evdevia.svc.api.ComponentInfo;
import org.evdevia.svc.api.ComponentLayerInfo;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigPidInfo;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.HasThrowableInfos;
import org.evdevia.svc.api.ModuleInfo;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceInfo;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.ThrowableInfo;
import org.evdevia.svc.api.cmd.Argument;
import org.evdevia.svc.api.cmd.CommandSet;
import org.evdevia.svc.api.cmd.Descriptor;
import org.evdevia.svc.api.cmd.Parameter;

@Descriptor("Core svc-runner commands.")
public class SvcCommands implements CommandSet {

	/**
	 * Timestamps are printed to the millisecond with no zone offset; printThrowables applies the
	 * system default zone before formatting.
	 */
	private static final DateTimeFormatter THROWABLE_DTF = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS");
	
	/**
	 * Each name matches a public command method of this class, and List.of makes the list
	 * unmodifiable, so callers of getCommands cannot change it.
	 */
	private static final List<String> COMMANDS = List.of("config", "layers", "ls", "pids", "modules", "services", "start", "stop", "reload", "callSupplier", "callFunction", "callBiFunction");

	private final ServiceRegistry serviceRegistry;
	private final ComponentManager componentManager;
	private final ConfigurationEngine configurationEngine;

	/**
	 * Starts at minWidth and raises it to the longest non-null accessor string, so it never
	 * returns less than minWidth; for example, names "a" and "commander" with minWidth 4 give 9,
	 * which becomes the N in a %-Ns column.
	 */
	protected static <T> int calcWidth(List<T> lst, int minWidth, Function<T, String> accessor) {
		int width = minWidth;
		for (T t: lst) {
			String x = accessor.apply(t);
			if (x != null && x.length() > width) {
				width = x.length();
			}
		}
		return width;
	}

	/**
	 * Prints one entry per recorded throwable: the timestamp, " ERROR " and the message, then
	 * either the full stack trace on the following lines or ": " and the throwable's own message;
	 * a null list prints nothing.
	 */
	protected static void printThrowables(PrintStream out, HasThrowableInfos throwables, boolean stacktraces) {
		List<ThrowableInfo> lst = throwables.getThrowables();
		if (lst == null) {
			return;
		}
		for (ThrowableInfo ti: lst) {
			// The timestamp is epoch milliseconds; with a UTC default zone, 0 prints as
			// 1970-01-01T00:00:00.000.
			out.append(THROWABLE_DTF.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(ti.getTimestamp()), ZoneId.systemDefault())));
			out.append(" ERROR ");
			out.append(ti.getMessage());
			if (ti.getThrowable() != null) {
				if (stacktraces) {
					// Ends the summary line first so the stack trace starts on a line of its own.
					out.println();
					ti.getThrowable().printStackTrace(out);
				} else {
					out.append(": ");
					out.append(ti.getThrowable().getMessage());
					out.println();
				}
			} else {
				out.println();
			}
		}
	}
	
	/**
	 * Optional.get throws NoSuchElementException if any of the three services is absent, so
	 * construction fails instead of leaving a field null.
	 */
	public SvcCommands(ServiceContext svcCtxt) {
		serviceRegistry = svcCtxt.getService(ServiceRegistry.class).get();
		componentManager = svcCtxt.getService(ComponentManager.class).get();
		configurationEngine = svcCtxt.getService(ConfigurationEngine.class).get();
	}

	@Override
	public List<String> getCommands() {
		return COMMANDS;
	}

	@Descriptor("Show module layers.")
	public void layers(PrintStream out) {
		List<ComponentLayerInfo> layers = componentManager.listLayers();
		// ID and Parent are padded to 10 characters but not truncated, so longer labels push the
		// Path column to the right.
		String fmt = "| %-10s| %-10s| %s";
		out.println(String.format(Locale.ENGLISH, fmt, "ID", "Parent", "Path"));
		for (ComponentLayerInfo layer: layers) {
			out.println(String.format(Locale.ENGLISH, fmt, layer.getLabel(), valueOrDash(layer.getParent()), layer.getPath()));
		}
	}
	
	private final static String nameAndVersion(ModuleInfo mi) {
		if (mi.getVersion().isPresent()) {
			return mi.getName() + "@" + mi.getVersion().get();
		} else {
			return mi.getName();
		}
	}
	
	@Descriptor("List modules.")
	public void modules(PrintStream out, 
			@Descriptor("Show module locations, too.") 
				@Parameter(names = {"-l", "--locations"}, presentValue = "true", absentValue = "false")
			boolean locations,
			@Descriptor("An optional list of layers to list modules of.")
				@Argument("layer")
			String[] layers
		) {
		List<ModuleInfo> modules;
		// With no layer arguments every module is listed; otherwise each layer's modules are
		// appended in argument order, so a layer given twice is listed twice.
		if (layers == null || layers.length == 0) {
			modules = componentManager.listModules();
		} else {
			modules = new ArrayList<>(256);
			for (String layer: layers) {
				modules.addAll(componentManager.listModules(layer));
			}
		}
		if (locations) {
			// The minimum of 12 is the length of the header "Name@Version".
			int w1 = calcWidth(modules, 12, mi -> nameAndVersion(mi));
			String fmt = "| %-10s| %-" + w1 + "s| %s";
			out.println(String.format(Locale.ENGLISH, fmt, "Layer", "Name@Version", "Location"));
			for (ModuleInfo mi: modules) {
				Optional<URI> loc = mi.getLocation();
				// Modules without a location show "-".
				String location = loc.isPresent() ? loc.get().toString() : "-";
				out.println(String.format(Locale.ENGLISH, fmt, mi.getLayer(), nameAndVersion(mi), location));
			}
		} else {
			String fmt = "| %-10s| %s";
			out.println(String.format(Locale.ENGLISH, fmt, "Layer", "Name@Version"));
			for (ModuleInfo mi: modules) {
				out.println(String.format(Locale.ENGLISH, fmt, mi.getLayer(), nameAndVersion(mi)));
			}
		}
	}

	@Descriptor("List components.")
	public void ls(PrintStream out, 
			@Descriptor("Show modules, too.")
				@Parameter(names = {"-l", "--modules"}, presentValue = "true", absentValue = "false")
			boolean modules,
			@Descriptor("Show stacktraces, too.")
				@Parameter(names = {"-s", "--stacktraces"}, presentValue = "true", absentValue = "false")
			boolean stacktraces,
			@Descriptor("An optional list of filters [layer/]module[@version] to list modules of.")
				@Argument("filter")
			String[] filters
		) {
		List<ComponentInfo> components;
		// Filters work like the layer arguments of modules: none lists everything, and several
		// filters concatenate their results in order, keeping duplicates.
		if (filters == null || filters.length == 0) {
			components = componentManager.listComponents();
		} else {
			components = new ArrayList<>(256);
			for (String filter: filters) {
				components.addAll(componentManager.listComponents(filter));
			}
		}
		// The minimum of 4 is the length of the header "Name".
		int w1 = calcWidth(components, 4, ci -> ci.getName());
		// The header uses %3s for Pri because the headers are strings; the row format below swaps
		// in %3d for the integer priority, and both must keep the same widths for the columns to
		// line up.
		String fmt = modules ? "| %-" + w1 + "s| %-10s| %3s | %s" : "| %-" + w1 + "s| %-10s| %s"; 
		if (modules) {
			out.println(String.format(Locale.ENGLISH, fmt, "Name", "State", "Pri", "Module"));
		} else {
			out.println(String.format(Locale.ENGLISH, fmt, "Name", "State", "Pri"));
		}
		fmt = modules ? "| %-" + w1 + "s| %-10s| %3d | %s" : "| %-" + w1 + "s| %-10s| %3d"; 
		for (ComponentInfo ci: components) {
			if (modules) {
				ModuleInfo mod = ci.getModule();
				out.println(String.format(Locale.ENGLISH, fmt, ci.getName(), ci.getState(), ci.getPriority(), nameAndVersion(mod)));
			} else {
				out.println(String.format(Locale.ENGLISH, fmt, ci.getName(), ci.getState(), ci.getPriority()));
			}
			// A component's recorded errors are printed directly below its row.
			printThrowables(out, ci, stacktraces);
		}
	}

	@Descriptor("Start given components")
	public void start(PrintStream out, 
			@Descriptor("Component list [layer/]module[@version] services to start")
				@Argument("component")
			String[] components
		) {
		// Components are handled in the given order, with the message printed before each call, so
		// if a call throws, the output names the failing component and the remaining ones are not
		// attempted.
		for (String component: components) {
			out.println("Starting component [" + component + "]");
			componentManager.startComponent(component);
		}
	}

	@Descriptor("Stop given components")
	public void stop(PrintStream out, 
			@Descriptor("Component list [layer/]module[@version] services to stop")
				@Argument("component")
			String[] components
		) {
		// Stops components in argument order; as in start, an exception ends the loop after the
		// message for the failing component.
		for (String component: components) {
			out.println("Stopping component [" + component + "]");
			componentManager.stopComponent(component);
		}
	}

	@Descriptor("Reload the given layer.")
	public void reload(PrintStream out, 
			@Descriptor("Timeout in seconds to wait for the stop of components.")
				@Parameter(names = {"-t", "--timeout"}, absentValue = "10")
			int timeout,
			@Descriptor("Name of layer to reload.")
				@Argument("layer")
			String layer
		) {
		out.println("Reloading layer [" + layer + "]");
		// Converts seconds to milliseconds, casting to long before multiplying so a large timeout
		// cannot overflow int; the default of 10 gives 10000.
		componentManager.reloadLayer(layer, (long)timeout * 1000l);
	}

	@Descriptor("List registered services")
	public void services(PrintStream out, 
			@Descriptor("Show stacktraces, too.")
				@Parameter(names = {"-s", "--stacktraces"}, presentValue = "true", absentValue = "false")
			boolean stacktraces,
			@Descriptor("Optional list of interfaces to list")
				@Argument("interface")
			String[] ifaces
		) {
		List<ServiceInfo> services;
		if (ifaces == null || ifaces.length == 0) {
			services = serviceRegistry.listServices();
		} else {
			services = new ArrayList<>(512);
			for (String iface: ifaces) {
				services.addAll(serviceRegistry.listServices(iface));
			}
		}
		// The minimum of 9 is the length of the header "Interface".
		int w1 = calcWidth(services, 9, si -> si.getIface());
		// The minimum of 3 is the length of the header "Key".
		int w2 = calcWidth(services, 3, si -> si.getKey());
		String fmt = "| %-" + w1 + "s| %-" + w2 + "s| %s"; 
		out.println(String.format(Locale.ENGLISH, fmt, "Interface", "Key", "Implementation"));
		for (ServiceInfo si: services) {
			out.println(String.format(Locale.ENGLISH, fmt, si.getIface(), si.getKey(), si.getImplementation()));
			printThrowables(out, si, stacktraces);
		}
	}
	
	/**
	 * Turns null into "-" so optional columns and counts never print "null".
	 */
	private final static String valueOrDash(Object x) {
		if (x == null) return "-";
		return x.toString();
	}
	
	@Descriptor("Show config PIDs.")
	public void pids(PrintStream out, 
			@Descriptor("Show stacktraces, too.")
				@Parameter(names = {"-s", "--stacktraces"}, presentValue = "true", absentValue = "false")
			boolean stacktraces,
			@Descriptor("Show locations, too.")
				@Parameter(names = {"-l", "--modules"}, presentValue = "true", absentValue = "false")
			boolean locations
		) {
		List<ConfigPidInfo> pids = configurationEngine.listPids();
		// The minimum of 3 is the length of the header "PID".
		int w1 = calcWidth(pids, 3, pi -> pi.getPid());
		if (locations) {
			// The minimum of 8 is the length of the header "Location"; calcWidth skips null
			// locations, which are printed as "-".
			int w2 = calcWidth(pids, 8, pi -> pi.getLocation());
			String fmt = "| %-" + w1 + "s| %-" + w2 + "s|%4s |%4s";
			out.println(String.format(Locale.ENGLISH, fmt, "PID", "Location","Keys", "Listeners"));
			for (ConfigPidInfo pid: pids) {
				out.println(String.format(Locale.ENGLISH, fmt, pid.getPid(), valueOrDash(pid.getLocation()), valueOrDash(pid.getNkeys()), valueOrDash(pid.getNlisteners())));
				printThrowables(out, pid, stacktraces);
			}
		} else {
			String fmt = "| %-" + w1 + "s|%4s |%4s";
			out.println(String.format(Locale.ENGLISH, fmt, "PID", "Keys", "Listeners"));
			for (ConfigPidInfo pid: pids) {
				out.println(String.format(Locale.ENGLISH, fmt, pid.getPid(), valueOrDash(pid.getNkeys()), valueOrDash(pid.getNlisteners())));
				printThrowables(out, pid, stacktraces);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void printMapIndent(PrintStream out, int indent, Map<String, ?> map) {
		// Indents by two spaces per level and sorts the keys so the output does not depend on map
		// order; nested maps print "key:" and recurse one level deeper, so {b=1, a={x=2}} at
		// indent 1 gives "  a:", "    x: 2", "  b: 1".
		String pfx = "  ".repeat(indent);
		List<String> keys = new ArrayList<>(map.keySet());
		Collections.sort(keys);
		for (String key: keys) {
			Object v = map.get(key);
			if (v instanceof Map<?,?> sub) {
				out.println(pfx + key + ":");
				// The unchecked cast assumes nested maps also have String keys.
				printMapIndent(out, indent + 1, (Map<String, ?>)sub);
			} else {
				out.println(pfx + key + ": " + v);
			}
		}
	}
	
	@Descriptor("Show content of config PID.")
	public void config(PrintStream out, 
			@Descriptor("Config PIDs to list")
				@Argument("pid")
			String[] pids
		) {
		for (String pid: pids) {
			// A PID that is not loaded gets a message, and the loop goes on to the next PID.
			Optional<ConfigWrapper> cfg = configurationEngine.getPid(pid);
			if (cfg.isEmpty()) {
				out.println("PID " + pid + " not loaded.");
			} else {
				out.println("PID " + pid + ":");
				// The content starts at indent 1 so its entries sit below the "PID ...:" line.
				printMapIndent(out, 1, cfg.get().getContent());
			}
		}
	}
	
	
	@Descriptor("Call a Supplier service.")
	public void callSupplier(PrintStream out, 
			@Descriptor("Service key of the supplier to call.")
				@Argument("key")
			String key
			) {
		// The service is looked up by key and the raw Supplier type; println prints "null" if the
		// supplier returns null.
		Optional<Supplier> supp = serviceRegistry.getService(key, Supplier.class);
		if (supp.isPresent()) {
			out.println("Calling Supplier with key [" + key + "]...");
			// Exceptions thrown by the supplier propagate, so the success line is printed only
			// when the call returns.
			Object ret = supp.get().get();
			out.println("Successfully called Supplier with key [" + key + "]:");
			out.println(ret);
		} else {
			out.println("ERROR: No Supplier service found with key [" + key + "].");
		}
	}
		
	@Descriptor("Call a Function service.")
	public void callFunction(PrintStream out, 
			@Descriptor("Service key of the Function to call.")
					@Argument("key")
			String key,
			@Descriptor("The argument to pass to the Function.")
					@Argument("arg")
			String arg) {
		Optional<Function> func = serviceRegistry.getService(key, Function.class);
		if (func.isPresent()) {
			out.println("Calling Function with key [" + key + "]...");
			// The argument is passed to the function as the String typed on the command line, and
			// the success line is printed only if apply returns normally.
			Object ret = func.get().apply(arg);
			out.println("Successfully called Function with key [" + key + "]:");
			out.println(ret);
		} else {
			out.println("ERROR: No Function service found with key [" + key + "].");
		}
	}
		
	@Descriptor("Call a BiFunction service.")
	public void callBiFunction(PrintStream out, 
			@Descriptor("Service key of the BiFunction to call.")
				@Argument("key")
			String key,
			@Descriptor("The first argument to pass to the BiFunction.")
				@Argument("arg1")
			String arg1,
			@Descriptor("The second argument to pass to the BiFunction.")
				@Argument("arg2")
			String arg2
			) {
		Optional<BiFunction> bifunc = serviceRegistry.getService(key, BiFunction.class);
		if (bifunc.isPresent()) {
			out.println("Calling BiFunction with key [" + key + "]...");
			// Both arguments are passed as Strings in the given order; as with the other call
			// commands, a missing key prints an ERROR line instead of throwing.
			Object ret = bifunc.get().apply(arg1, arg2);
			out.println("Successfully called BiFunction with key [" + key + "]:");
			out.println(ret);
		} else {
			out.println("ERROR: No BiFunction service found with key [" + key + "].");
		}
	}
}
