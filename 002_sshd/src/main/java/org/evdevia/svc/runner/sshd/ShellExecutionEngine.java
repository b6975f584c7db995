/*
 * Interprets the trees built by CommandParser against a CommandEnvironment. executeList runs list
 * elements in turn, and executeAndOr decides by exit status which pipelines run. executePipeline
 * runs a single command inline, or submits one task per stage with stages joined by in-memory
 * pipes. executeSimple expands words, applies assignments and redirections, then resolves and runs
 * the command; $(...) goes through the same path with standard output captured. The env field
 * holds the shell's variables, descriptors and working directory; cd replaces it, and each and-or
 * pipeline reads it afresh.
 */
package org.evdevia.svc.runner.sshd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.evdevia.svc.runner.sshd.CommandParser.AndOr;
import org.evdevia.svc.runner.sshd.CommandParser.AndOrElement;
import org.evdevia.svc.runner.sshd.CommandParser.AndOrOperator;
import org.evdevia.svc.runner.sshd.CommandParser.AssignmentWord;
import org.evdevia.svc.runner.sshd.CommandParser.Command;
import org.evdevia.svc.runner.sshd.CommandParser.DoubleQuotedPart;
import org.evdevia.svc.runner.sshd.CommandParser.ListElement;
import org.evdevia.svc.runner.sshd.CommandParser.ParsedCommand;
import org.evdevia.svc.runner.sshd.CommandParser.Pipeline;
import org.evdevia.svc.runner.sshd.CommandParser.Redirection;
import org.evdevia.svc.runner.sshd.CommandParser.RedirectionKind;
import org.evdevia.svc.runner.sshd.CommandParser.Word;
import org.evdevia.svc.runner.sshd.CommandParser.WordPart;

/**
 * Runs parsed commands: list elements in turn, && and || by exit status, the commands of a
 * pipeline at once on the executor, redirections, assignments and command substitution. It also
 * holds the built-ins exit, logout, help and cd, and the current working directory.
 */
public class ShellExecutionEngine implements Closeable {

	private record Builtin(String helpText, CliCommand command) {
	}

	private final ExecutorService executor;
	private final CommandResolver resolver;
	private final Map<String, Builtin> builtins = new TreeMap<>();
	/**
	 * Volatile because cd may replace it while pipeline stages on executor threads read it through
	 * substitutions.
	 */
	private volatile CommandEnvironment env;

	public ShellExecutionEngine(ExecutorService executor, CommandResolver resolver, CommandEnvironment env) {
		this.executor = executor;
		this.env = env;
		builtins.put("exit", new Builtin("Disconnect the shell from the current session.", params -> {
			throw new ShellExitException();
		}));
		// logout shares the exit entry, so both names throw ShellExitException and show the same
		// help text.
		builtins.put("logout", builtins.get("exit"));
		builtins.put("help", new Builtin("List the commands, or show the help of the given commands.", this::help));
		builtins.put("cd", new Builtin("Change the working directory.", this::cd));
		// Built-ins are asked first, so a resolver command named exit, logout, help or cd is
		// shadowed, and listings show the built-ins first.
		this.resolver = new ListResolver(List.of(new CommandResolver() {
			@Override
			public CliCommand resolveCommand(String commandName, CommandEnvironment env) {
				Builtin builtin = builtins.get(commandName);
				return builtin == null ? null : builtin.command();
			}

			@Override
			public List<CommandInfo> listCommands(String commandNamePrefix, CommandEnvironment env) {
				return builtins.entrySet().stream().filter(e -> e.getKey().startsWith(commandNamePrefix))
						.map(e -> new CommandInfo(e.getKey(), e.getValue().helpText())).toList();
			}
		}, resolver));
	}

	public CommandEnvironment getEnv() {
		return env;
	}

	/**
	 * The resolver of the shell: the built-ins first, then the resolver it was made with.
	 */
	public CommandResolver getResolver() {
		return resolver;
	}

	/**
	 * @return the exit status of the last command run.
	 */
	public int executeCommand(ParsedCommand command) {
		// The shell's own descriptors serve as fdsEnv at the top level.
		return executeList(command, env);
	}

	@Override
	public void close() throws IOException {
		env.close();
	}

	/**
	 * The text of a word that holds no command substitution.
	 */
	public Optional<String> expandWordWithoutSideEffects(Word word) {
		for (WordPart part : word.parts()) {
			if (part instanceof WordPart.CommandSubstitution || (part instanceof WordPart.DoubleQuoted dq
					&& dq.parts().stream().anyMatch(p -> p instanceof DoubleQuotedPart.CommandSubstitution))) {
				// Any substitution, bare or in double quotes, would run a command, so no text is
				// produced.
				return Optional.empty();
			}
		}
		return Optional.of(expandWord(word, env));
	}

	private int executeList(ParsedCommand command, CommandEnvironment fdsEnv) {
		// An empty list returns 0; otherwise the status of the last element is returned.
		int status = 0;
		for (ListElement element : command.list()) {
			status = executeAndOr(element.andOr(), fdsEnv);
		}
		return status;
	}

	/**
	 * Each pipeline runs in the shell's current variables and working directory, with the
	 * descriptors of fdsEnv.
	 */
	private int executeAndOr(AndOr andOr, CommandEnvironment fdsEnv) {
		// env is read anew for each pipeline, so in "cd /tmp && ls" the ls command gets the new
		// working directory, while the descriptors still come from fdsEnv.
		int status = executePipeline(andOr.firstPipeline(), env.withFds(fdsEnv.fds()));
		for (AndOrElement element : andOr.elements()) {
			// AND runs on status 0 and OR on non-zero, and a skipped pipeline keeps the status. If
			// the first pipeline returns 1 in "x && a || b", a is skipped with the status still 1,
			// and b runs.
			if ((element.operator() == AndOrOperator.AND) == (status == 0)) {
				status = executePipeline(element.pipeline(), env.withFds(fdsEnv.fds()));
			}
		}
		return status;
	}

	private int executePipeline(Pipeline pipeline, CommandEnvironment cmdEnv) {
		List<Command> commands = pipeline.commands();
		// A lone command runs on the calling thread with no pipes.
		if (commands.size() == 1) {
			return executeSimple((Command.Simple) commands.get(0), cmdEnv);
		}
		List<Future<Integer>> futures = new ArrayList<>();
		PosixFileDescriptor pipeIn = null;
		try {
			for (int i = 0; i < commands.size(); ++i) {
				CommandEnvironment stageEnv = cmdEnv.duplicate();
				if (pipeIn != null) {
					stageEnv = stageEnv.withStdin(pipeIn);
					// The read end now belongs to this stage; clearing pipeIn keeps the finally
					// block from closing it.
					pipeIn = null;
				}
				if (i < commands.size() - 1) {
					// A 65536-byte buffer: the writing stage blocks when it is full until the next
					// stage reads.
					PipedInputStream in = new PipedInputStream(65536);
					stageEnv = stageEnv.withStdout(PosixFileDescriptor.ofOutput(new PipedOutputStream(in)));
					pipeIn = PosixFileDescriptor.ofInput(in);
				}
				final Command.Simple command = (Command.Simple) commands.get(i);
				final CommandEnvironment finalEnv = stageEnv;
				// Closing a stage's descriptors ends its output for the next stage.
				futures.add(executor.submit(() -> {
					try (finalEnv) {
						return executeSimple(command, finalEnv);
					}
				}));
			}
			// Waits for every stage in order and returns the last stage's status.
			int status = 0;
			for (Future<Integer> future : futures) {
				status = future.get();
			}
			return status;
		} catch (ExecutionException e) {
			// Unchecked exceptions from a stage are rethrown as they are; checked ones are
			// wrapped.
			throw e.getCause() instanceof RuntimeException re ? re : new IllegalStateException(e.getCause());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (InterruptedException e) {
			futures.forEach(f -> f.cancel(true));
			Thread.currentThread().interrupt();
			// On interrupt all stages are cancelled, the interrupt flag is restored, and 130 is
			// returned.
			return 130;
		} finally {
			if (pipeIn != null) {
				// Closes a read end that no stage took, as when submitting its writing stage
				// failed.
				pipeIn.close();
			}
		}
	}

	private static void printError(CommandEnvironment cmdEnv, String message) {
		try (PrintWriter writer = cmdEnv.stderrWriter()) {
			writer.println("svc-shell: " + message);
		}
	}

	private int executeSimple(Command.Simple command, CommandEnvironment cmdEnv) {
		List<String> arguments = new ArrayList<>();
		// Words are expanded first, running any $(...) before the command is resolved. Each word
		// yields exactly one argument with no splitting, so a substitution that prints "a b" gives
		// one argument.
		arguments.add(expandWord(command.mainWord(), cmdEnv));
		command.otherWords().forEach(word -> arguments.add(expandWord(word, cmdEnv)));
		Map<String, String> envVars = new HashMap<>(cmdEnv.envVars());
		for (AssignmentWord assignment : command.assignments()) {
			// Assignments change only this command's copy of the variables, and each value is
			// expanded with the variables as they were before any assignment.
			envVars.put(assignment.name(), expandWord(assignment.value(), cmdEnv));
		}
		CommandEnvironment commandEnv = new CommandEnvironment(envVars, cmdEnv.duplicate().fds(), cmdEnv.cwd());
		try {
			for (Redirection redirection : command.redirections()) {
				// Each redirect call receives the environment returned by the one before, so
				// redirections apply left to right.
				commandEnv = redirect(commandEnv, redirection);
			}
			// Resolved after redirection, so "command not found" goes to the redirected standard
			// error.
			CliCommand cliCommand = resolver.resolveCommand(arguments.get(0), commandEnv);
			if (cliCommand == null) {
				printError(commandEnv, arguments.get(0) + ": command not found");
				return 127;
			}
			return cliCommand.execute(new CommandParameters(commandEnv, arguments));
		} catch (ShellExitException e) {
			// Rethrown so exit leaves the shell instead of becoming status 1 below.
			throw e;
		} catch (Exception e) {
			printError(commandEnv, arguments.get(0) + ": " + e.getMessage());
			return 1;
		} finally {
			// Closes commandEnv on every path, including after an exception or exit.
			commandEnv.close();
		}
	}

	private CommandEnvironment redirect(CommandEnvironment cmdEnv, Redirection redirection) throws IOException {
		RedirectionKind kind = redirection.kind();
		if (kind instanceof RedirectionKind.File file) {
			// A relative name resolves against the working directory; an absolute one replaces it.
			Path path = Path.of(cmdEnv.cwd()).resolve(expandWord(file.word(), cmdEnv));
			return switch (file.mode()) {
				// '<' defaults to descriptor 0, and '>' and '>>' default to 1. newOutputStream
				// with no options creates or truncates the file.
				case READ -> cmdEnv.withFd(fd(redirection, 0), PosixFileDescriptor.ofInput(Files.newInputStream(path)));
				case WRITE -> cmdEnv.withFd(fd(redirection, 1), PosixFileDescriptor.ofOutput(Files.newOutputStream(path)));
				case APPEND -> cmdEnv.withFd(fd(redirection, 1), PosixFileDescriptor.ofOutput(
						Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND)));
			};
		} else if (kind instanceof RedirectionKind.Duplicate dup) {
			String target = expandWord(dup.duplicatedFd(), cmdEnv);
			// The target must be digits naming an open descriptor: "2>&1" works, while "2>&x", or
			// "2>&5" with no descriptor 5, gives bad file descriptor.
			PosixFileDescriptor fd = target.matches("\\d+") ? cmdEnv.fds().get(Integer.valueOf(target)) : null;
			if (fd == null) {
				throw new IOException("bad file descriptor [" + target + "]");
			}
			// The copy shares the target's streams, and ">&1" without a number redirects
			// descriptor 1.
			return cmdEnv.withFd(fd(redirection, 1), fd.duplicate());
		} else {
			RedirectionKind.HereDocument hereDoc = (RedirectionKind.HereDocument) kind;
			// The body is fed to descriptor 0 by default, as UTF-8 bytes.
			return cmdEnv.withFd(fd(redirection, 0), PosixFileDescriptor
					.ofInput(new ByteArrayInputStream(hereDoc.content().getBytes(StandardCharsets.UTF_8))));
		}
	}

	private static int fd(Redirection redirection, int def) {
		return redirection.fd() == null ? def : redirection.fd();
	}

	private String expandWord(Word word, CommandEnvironment cmdEnv) {
		StringBuilder ret = new StringBuilder();
		// Parts are concatenated in order; substitutions inside double quotes run like bare ones.
		for (WordPart part : word.parts()) {
			if (part instanceof WordPart.Literal lit) {
				ret.append(lit.value());
			} else if (part instanceof WordPart.CommandSubstitution sub) {
				ret.append(substitute(sub.command(), cmdEnv));
			} else {
				for (DoubleQuotedPart dqPart : ((WordPart.DoubleQuoted) part).parts()) {
					ret.append(dqPart instanceof DoubleQuotedPart.QuotedLiteral lit ? lit.value()
							: substitute(((DoubleQuotedPart.CommandSubstitution) dqPart).command(), cmdEnv));
				}
			}
		}
		return ret.toString();
	}

	/**
	 * The standard output of the command, without trailing newlines.
	 */
	private String substitute(ParsedCommand command, CommandEnvironment cmdEnv) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only standard output is captured; the other descriptors come from cmdEnv, and the status
		// of the substituted commands is dropped.
		try (CommandEnvironment subEnv = cmdEnv.duplicate().withStdout(PosixFileDescriptor.ofOutput(out))) {
			executeList(command, subEnv);
		} catch (ShellExitException e) {
			// exit only leaves the substitution
		}
		// Strips every trailing newline: "a\n\n" becomes "a", while inner newlines stay.
		return out.toString(StandardCharsets.UTF_8).replaceAll("\n+$", "");
	}

	private int cd(CommandParameters params) {
		List<String> arguments = params.arguments();
		// Without an argument, the HOME variable is used, or else the user.home property.
		String target = arguments.size() > 1 ? arguments.get(1)
				: params.envVars().getOrDefault("HOME", System.getProperty("user.home"));
		Path dir = Path.of(params.cwd()).resolve(target).normalize();
		if (!Files.isDirectory(dir)) {
			printError(params.env(), "cd: " + target + ": No such directory");
			return 1;
		}
		// The new shell env keeps the shell's variables and descriptors rather than this
		// command's, so "X=1 cd /" does not keep X.
		CommandEnvironment current = env;
		env = new CommandEnvironment(current.envVars(), current.fds(), dir.toString());
		return 0;
	}

	private int help(CommandParameters params) {
		List<String> names = params.arguments().subList(1, params.arguments().size());
		int status = 0;
		try (PrintWriter out = params.env().stdoutWriter()) {
			if (names.isEmpty()) {
				Map<String, String> commands = new TreeMap<>();
				// putIfAbsent keeps the first entry for each name, and built-ins are listed first.
				resolver.listCommands("", params.env()).forEach(info -> commands.putIfAbsent(info.name(), info.helpText()));
				// A command reached as set:name as well is listed under that name alone.
				Set<String> qualified = commands.keySet().stream().filter(name -> name.contains(":"))
						.map(name -> name.substring(name.indexOf(':') + 1)).collect(Collectors.toSet());
				commands.forEach((name, helpText) -> {
					// When both "set:name" and "name" are present, only "set:name" is printed; the
					// TreeMap keeps entries sorted by name.
					if (name.contains(":") || !qualified.contains(name)) {
						out.println(String.format(Locale.ENGLISH, "  %-24s %s", name, helpText));
					}
				});
				out.println("Type 'help NAME' or 'NAME -h' for help on a command.");
			}
			for (String name : names) {
				// The name is used as a prefix for the listing, then matched exactly.
				Optional<CommandInfo> info = resolver.listCommands(name, params.env()).stream()
						.filter(i -> i.name().equals(name)).findFirst();
				if (info.isPresent()) {
					out.println(name + " - " + info.get().helpText());
				} else {
					out.println("help: no such command [" + name + "]");
					// Any unknown name makes the status 1, while the known names are still
					// printed.
					status = 1;
				}
			}
		}
		return status;
	}
}
