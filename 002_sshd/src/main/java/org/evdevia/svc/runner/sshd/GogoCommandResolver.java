/*
 * Exposes the methods of CommandSet objects as shell commands. Each command name a set lists is
 * matched to the public method of the same name, and that method's annotated parameters become
 * Apache Commons CLI options or positional arguments. Sets come from the supplier given to
 * setGetCommandSets, which is read again on every lookup. Names are either plain, searched across
 * all sets, or qualified as "set:command". Resolving builds the option table and one getter per
 * parameter; the returned command parses its arguments, converts them with mkConverter and invokes
 * the method reflectively, writing help and errors to its stdout.
 */
package org.evdevia.svc.runner.sshd;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.help.HelpAppendable;
import org.apache.commons.cli.help.HelpFormatter;
import org.apache.commons.cli.help.TextHelpAppendable;
import org.evdevia.svc.api.cmd.Argument;
import org.evdevia.svc.api.cmd.CommandSet;
import org.evdevia.svc.api.cmd.Descriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GogoCommandResolver implements CommandResolver {
	private static final Logger log = LoggerFactory.getLogger(GogoCommandResolver.class);

	/**
	 * Called on every resolve and list, so sets added or removed later are seen; it must be set
	 * before use.
	 */
	private Supplier<Map<String, CommandSet>> getCommandSets;

	public void setGetCommandSets(Supplier<Map<String, CommandSet>> getCommandSets) {
		this.getCommandSets = getCommandSets;
	}

	/**
	 * Maps a parameter type to a parser of its string form, for example "42" to an Integer for
	 * int. An unsupported type throws while the command is being built, and searchCommandSet
	 * reports that as "not found".
	 */
	private final Function<String, Object> mkConverter(Class<?> clazz) {
		if (clazz == String.class) {
			return s -> s;
		} else if (clazz == int.class || clazz == Integer.class) {
			return Integer::valueOf;
		} else if (clazz == long.class || clazz == Long.class) {
			return Long::valueOf;
		} else if (clazz == double.class || clazz == Double.class) {
			return Double::valueOf;
		} else if (clazz == boolean.class || clazz == Boolean.class) {
			return Boolean::valueOf;
		} else if (clazz == URI.class) {
			return URI::create;
		} else if (clazz == UUID.class) {
			return UUID::fromString;
		} else if (clazz == Instant.class) {
			return Instant::parse;
		} else if (clazz == ZonedDateTime.class) {
			return ZonedDateTime::parse;
		} else if (clazz == OffsetDateTime.class) {
			return OffsetDateTime::parse;
		} else if (clazz == LocalDateTime.class) {
			return LocalDateTime::parse;
		} else if (clazz == LocalDate.class) {
			return LocalDate::parse;
		} else if (clazz == LocalTime.class) {
			return LocalTime::parse;
		} else if (clazz == ZoneId.class) {
			return ZoneId::of;
		} else if (clazz == Locale.class) {
			return Locale::forLanguageTag;
		} else {
			throw new IllegalArgumentException("Cannot coerse string to type [" + clazz + "]");
		}
	}

	private final CliCommand mkCommand(CommandSet commandSet, Method method) {
		Options options = new Options();

		String helpText = Objects
			.requireNonNull(method.getAnnotation(Descriptor.class), "Command did not specify a help text.")
			.value();

		List<BiFunction<CommandLine, CommandEnvironment, Object>> parameterGetters = new ArrayList<>();

		// Counts positional parameters; it becomes -1 after an array parameter takes the rest of
		// the arguments, so any later positional parameter throws.
		int positionalIndex = 0;
		StringBuilder footer = new StringBuilder();

		for (Parameter methodParameter : method.getParameters()) {
			if (methodParameter.getType() == PrintStream.class) {
				// Each invocation gets a new UTF-8 PrintStream over the session's stdout; this
				// parameter needs no Descriptor.
				parameterGetters.add((cli, env) -> new PrintStream(new CloseProtectedOutputStream(env.stdout()),
					false, StandardCharsets.UTF_8));
			} else {
				Descriptor paramHelpText = Objects
					.requireNonNull(methodParameter.getAnnotation(Descriptor.class), "Parameter did not specify a help text.");
				org.evdevia.svc.api.cmd.Parameter parameter = methodParameter
					.getAnnotation(org.evdevia.svc.api.cmd.Parameter.class);
				// Without a Parameter annotation the value is positional; an Argument annotation
				// only supplies its display name.
				if (parameter == null) {
					Argument arg = methodParameter
						.getAnnotation(Argument.class);

					if (positionalIndex < 0) {
						throw new RuntimeException("Positional argument after rest argument.");
					}

					if (footer.isEmpty()) {
						footer.append("Positional arguments:").append(System.lineSeparator());
					}

					if (methodParameter.getType().isArray()) {
						final int index = positionalIndex;
						positionalIndex = -1;
						final String name = arg == null ? "opt" : arg.value();
						footer.append(String.format(Locale.ENGLISH, " %-16s %s", name + "...", paramHelpText.value()))
							.append(System.lineSeparator());

						Function<String, Object> converter = mkConverter(
							methodParameter.getType().getComponentType());

						parameterGetters.add((cli, env) -> {
							// The array takes every argument from index onward: index 1 with
							// ["a","b","c"] gives ["b","c"]. With fewer arguments than index, the
							// size is negative and Array.newInstance throws.
							int remainingArgsSize = cli.getArgs().length - index;
							Object ret = Array.newInstance(methodParameter.getType().getComponentType(),
								remainingArgsSize);
							for (int i = 0; i < remainingArgsSize; ++i) {
								Array.set(ret, i, converter.apply(cli.getArgs()[index + i]));
							}
							return ret;
						});
					} else {
						// index keeps the value before the increment, so an unnamed first argument
						// has index 0 and is shown as "arg1".
						final int index = positionalIndex++;
						final String name = arg == null ? "arg" + positionalIndex : arg.value();
						footer.append(String.format(Locale.ENGLISH, " %-16s %s", name, paramHelpText.value()))
							.append(System.lineSeparator());

						Function<String, Object> converter = mkConverter(methodParameter.getType());

						parameterGetters.add((cli, env) -> {
							// The exception is caught around the invocation, printed and turned
							// into status 1.
							if (index >= cli.getArgs().length) {
								throw new IllegalArgumentException("Missing argument [" + name + "].");
							}
							return converter.apply(cli.getArgs()[index]);
						});
					}
				} else {
					Function<String, Object> converter = mkConverter(methodParameter.getType());

					// "--verbose" gives long name "verbose" and "-v" gives short name "v"; names
					// without a leading dash are ignored.
					List<String> longNames = Arrays.stream(parameter.names()).filter(name -> name.startsWith("--"))
						.map(name -> name.substring(2)).toList();
					List<String> shortNames = Arrays.stream(parameter.names())
						.filter(name -> name.startsWith("-") && !name.startsWith("--")).map(name -> name.substring(1))
						.toList();
					// A parameter with a presentValue is a flag that takes no argument. Presence
					// yields presentValue and absence yields absentValue, both converted to the
					// parameter type.
					boolean isBoolean = !org.evdevia.svc.api.cmd.Parameter.UNSPECIFIED
						.equals(parameter.presentValue());

					OptionGroup group = new OptionGroup();
					// The i-th short name is paired with the i-th long name in one Option. Commons
					// CLI treats an OptionGroup as mutually exclusive, so giving two aliases of
					// one parameter is a parse error.
					for (int i = 0; i < Math.max(longNames.size(), shortNames.size()); ++i) {
						Option.Builder builder = Option.builder().desc(paramHelpText.value()).hasArg(!isBoolean);
						if (i < shortNames.size()) {
							builder = builder.option(shortNames.get(i));
						}
						if (i < longNames.size()) {
							builder = builder.longOpt(longNames.get(i));
						}
						group.addOption(builder.get());
					}
					options.addOptionGroup(group);

					parameterGetters.add((cli, env) -> converter.apply(
						cli.hasOption(group)
							? (isBoolean ? parameter.presentValue() : cli.getOptionValue(group))
							: parameter.absentValue()));
				}
			}
		}

		options.addOption("h", "help", false, "display this help and exit");
		DefaultParser parser = new DefaultParser();
		// The options, footer and getters built above are shared by every run of this command and
		// are only read here.
		return params -> {
			PrintWriter writer = new PrintWriter(params.stdout(), false, StandardCharsets.UTF_8);
			HelpAppendable ha = new TextHelpAppendable(writer);
			HelpFormatter formatter = HelpFormatter.builder().setHelpAppendable(ha).get();
			int result;
			try {

				Runnable printHelp = () -> {
					// The name as typed, arguments[0], is used as the usage line.
					String syntax = params.arguments().get(0);
					try {
						formatter.printHelp(syntax, helpText, options, footer.toString(), true);
					} catch (IOException e) {
						log.error("I/O error printing help for [{}]", syntax, e);
					}
				};

				CommandLine cli;
				try {
					cli = parser.parse(options,
						params.arguments().subList(1, params.arguments().size()).toArray(String[]::new));
				} catch (ParseException e) {
					writer.println(e.getMessage());
					printHelp.run();
					return 1;
				}

				// Help is checked before any getter runs, so -h works even when positional
				// arguments are missing.
				if (cli.hasOption("h")) {
					printHelp.run();
					return 0;
				}

				try {
					// Getters run in parameter order to build the argument array. Any conversion
					// or invocation failure prints a stack trace to stdout and gives status 1, and
					// the method's return value is ignored.
					method.invoke(commandSet,
						parameterGetters.stream().map(fn -> fn.apply(cli, params.env())).toArray());
					result = 0;
				} catch (Exception e) {
					e.printStackTrace(writer);
					return 1;
				}
			} finally {
				// Flushing in finally also covers the early returns above.
				writer.flush();
			}
			return result;
		};
	}

	private final CliCommand mkCommand(CommandSet commandSet, String command) {
		return mkCommand(commandSet, getClassMethod(commandSet, command));
	}

	/**
	 * Only names the set itself lists are considered. Build failures are printed to the session
	 * and count as "not found", so a plain-name search moves on to the next set.
	 */
	private final CliCommand searchCommandSet(CommandSet commandSet, String commandName, CommandEnvironment env) {
		if (commandSet.getCommands().contains(commandName)) {
			try {
				return mkCommand(commandSet, commandName);
			} catch (Exception e) {
				env.printException(e);
				return null;
			}
		}
		return null;
	}

	@Override
	public CliCommand resolveCommand(String commandName, CommandEnvironment env) {
		Map<String, CommandSet> commandSets = getCommandSets.get();

		// With limit 2, "net:ping" gives set "net" and command "ping", and "a:b:c" gives set "a"
		// and command "b:c".
		String[] split = commandName.split(":", 2);
		if (split.length < 2) {
			// When several sets list the same name, the map's iteration order decides which one
			// wins.
			for (CommandSet commandSet : commandSets.values()) {
				CliCommand command = searchCommandSet(commandSet, commandName, env);
				if (command != null) {
					return command;
				}
			}
			return null;
		} else {
			CommandSet commandSet = commandSets.get(split[0]);
			if (commandSet == null) {
				return null;
			}
			return searchCommandSet(commandSet, split[1], env);
		}
	}

	/**
	 * Used while listing, so a failure is logged and a fixed message is returned instead of
	 * breaking the completion.
	 */
	private static final String helpText(CommandSet commandSet, String commandName) {
		try {
			Method method = getClassMethod(commandSet, commandName);
			return Objects.requireNonNull(method.getAnnotation(Descriptor.class), "Command did not specify a help text.")
				.value();
		} catch (Exception e) {
			log.error("Error while trying to get help text", e);
			return "Error while trying to get help text";
		}
	}

	/**
	 * getMethods includes inherited public methods, and its order is unspecified, so with
	 * overloads either one may be chosen.
	 */
	private static Method getClassMethod(CommandSet commandSet, String commandName) {
		return Arrays.stream(commandSet.getClass().getMethods()).filter(method -> method.getName().equals(commandName))
			.findFirst().orElseThrow(() -> new IllegalStateException(
				"The CommandSet listed a command that it doesn't have a function for."));
	}

	@Override
	public List<CommandInfo> listCommands(String commandNamePrefix, CommandEnvironment env) {
		Map<String, CommandSet> commandSets = getCommandSets.get();

		String[] split = commandNamePrefix.split(":", 2);
		// Prefix "ne" lists every command of a set whose name starts with "ne", as "net:ping",
		// plus every bare command name that starts with "ne" in any set.
		if (split.length < 2) {
			return Stream
				.concat(
					commandSets.entrySet().stream().filter(entry -> entry.getKey().startsWith(commandNamePrefix))
						.flatMap(entry -> entry.getValue().getCommands().stream()
							.map(name -> new CommandInfo(entry.getKey() + ":" + name,
								helpText(entry.getValue(), name)))),
					commandSets.values().stream()
						.flatMap(commandSet -> commandSet.getCommands().stream()
							.filter(name -> name.startsWith(commandNamePrefix))
							.map(name -> new CommandInfo(name, helpText(commandSet, name)))))
				.toList();
		} else {
			CommandSet commandSet = commandSets.get(split[0]);
			// An unknown set name gives no completions.
			if (commandSet == null) {
				return List.of();
			}
			return commandSet.getCommands().stream().filter(name -> name.startsWith(split[1]))
				.map(name -> new CommandInfo(split[0] + ":" + name, helpText(commandSet, name))).toList();
		}
	}
}
