/*
 * Runs whole command lines through ShellExecutionEngine and checks the returned status and the
 * captured stdout and stderr. Four in-memory commands come from TEST_RESOLVER, which is listed
 * before an ExternalCommandResolver that finds programs such as tr on PATH. Each test gets a fresh
 * engine whose working directory is a temporary folder, so relative redirections write there.
 * tearDown closes the engine before stopping the shared executor.
 */
package org.evdevia.svc.runner.sshd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShellExecutionEngineTest {

	@TempDir
	Path dir;
	ExecutorService executor = Executors.newCachedThreadPool();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	ByteArrayOutputStream err = new ByteArrayOutputStream();
	ShellExecutionEngine shell;

	/** echo, cat, env NAME and status N, written as commands of a resolver. */
	static final Map<String, CliCommand> COMMANDS = Map.of(
			"echo", p -> {
				p.stdout().write((String.join(" ", p.arguments().subList(1, p.arguments().size())) + "\n").getBytes());
				return 0;
			},
			"cat", p -> {
				p.stdin().transferTo(p.stdout());
				return 0;
			},
			"env", p -> {
				p.stdout().write((p.envVars().getOrDefault(p.arguments().get(1), "") + "\n").getBytes());
				return 0;
			},
			"status", p -> Integer.parseInt(p.arguments().get(1)));

	static final CommandResolver TEST_RESOLVER = new CommandResolver() {
		public CliCommand resolveCommand(String name, CommandEnvironment env) {
			return COMMANDS.get(name);
		}

		public List<CommandInfo> listCommands(String prefix, CommandEnvironment env) {
			return COMMANDS.keySet().stream().filter(n -> n.startsWith(prefix)).map(n -> new CommandInfo(n, "Test " + n)).toList();
		}
	};

	@BeforeEach
	void setUp() {
		ExternalCommandResolver external = new ExternalCommandResolver();
		external.setExecutor(executor);
		// The mutable map lets assignments and cd work on the environment. Fd 0 is empty, so a
		// command reading stdin without a redirection sees end of input at once.
		shell = new ShellExecutionEngine(executor, new ListResolver(List.of(TEST_RESOLVER, external)),
				new CommandEnvironment(new HashMap<>(Map.of("PATH", "/usr/bin:/bin")),
						Map.of(0, PosixFileDescriptor.ofInput(new ByteArrayInputStream(new byte[0])),
								1, PosixFileDescriptor.ofOutput(out), 2, PosixFileDescriptor.ofOutput(err)),
						dir.toString()));
	}

	@AfterEach
	void tearDown() throws Exception {
		shell.close();
		executor.shutdownNow();
	}

	private int run(String line) {
		return shell.executeCommand(CommandParser.parseCommand(line));
	}

	/**
	 * Resets the buffer, so each check sees only what was written since the previous call.
	 */
	private String out() {
		String ret = out.toString(StandardCharsets.UTF_8);
		out.reset();
		return ret;
	}

	@Test
	void pipelinesAndExternalPrograms() {
		assertEquals(0, run("echo a b | cat | cat"));
		assertEquals("a b\n", out());
		assertEquals(0, run("echo hi | tr a-z A-Z"));
		assertEquals("HI\n", out());
		// The status of a pipeline is that of its last command: 3 here, and status writes nothing.
		assertEquals(3, run("echo x | status 3"));
		assertEquals("", out());
	}

	@Test
	void andOrFollowsTheExitStatus() {
		// status 1 skips echo x, so || runs echo y, and status 0 then runs echo z. The last entry
		// returns 0 without running echo never.
		assertEquals(0, run("status 1 && echo x || echo y; status 0 && echo z; status 0 || echo never"));
		assertEquals("y\nz\n", out());
		assertEquals(1, run("status 1 || status 1"));
	}

	@Test
	void redirectionsAndHereDocuments() throws Exception {
		run("echo hi > f; echo ho >> f; cat < f");
		assertEquals("hi\nho\n", out());
		assertEquals("hi\nho\n", Files.readString(dir.resolve("f")));
		// 1>&2 sends echo's output to the stderr buffer, and the line after the here-document body
		// still runs.
		run("echo oops 1>&2; cat <<EOF\nline\nEOF\necho after");
		assertEquals("line\nafter\n", out());
		assertEquals("oops\n", err.toString());
		// A missing input file and the unopened fd 7 each give status 1 rather than an exception.
		assertEquals(1, run("cat < nosuchfile"));
		assertEquals(1, run("echo x 1>&7"));
	}

	@Test
	void substitutionAndAssignments() {
		// Command substitution drops the trailing newline of its output: "a\nb\n" becomes "a\nb"
		// inside quotes, and $(echo c)x gives cx. X=1 holds only for its own command, so the
		// second env X prints an empty line.
		run("echo \"$(echo a; echo b)\" $(echo c)x; X=1 env X; env X");
		assertEquals("a\nb cx\n1\n\n", out());
		assertEquals(Optional.of("a b"), shell.expandWordWithoutSideEffects(
				((CommandParser.Command.Simple) CommandParser.parseCommand("'a b'").list().get(0).andOr().firstPipeline()
						.commands().get(0)).mainWord()));
		// A word that would need a command to run expands to empty instead.
		assertEquals(Optional.empty(), shell.expandWordWithoutSideEffects(
				((CommandParser.Command.Simple) CommandParser.parseCommand("\"$(echo)\"").list().get(0).andOr()
						.firstPipeline().commands().get(0)).mainWord()));
	}

	@Test
	void builtins() throws Exception {
		Files.createDirectory(dir.resolve("sub"));
		Files.writeString(dir.resolve("sub/g"), "in sub\n");
		assertEquals(0, run("cd sub && cat < g"));
		assertEquals("in sub\n", out());
		// cd changes the working directory kept by the engine, so the following cat < g opens the
		// file in sub.
		assertTrue(shell.getEnv().cwd().endsWith("sub"));
		assertEquals(1, run("cd nowhere"));
		// An unknown command gives 127 and a message on stderr.
		assertEquals(127, run("nosuch"));
		assertEquals("svc-shell: cd: nowhere: No such directory\nsvc-shell: nosuch: command not found\n", err.toString());
		assertEquals(0, run("help cd"));
		assertEquals("cd - Change the working directory.\n", out());
		run("help");
		assertTrue(out().contains("  status                   Test status\n"));
		// help reports an unknown name on stdout with status 1.
		assertEquals(1, run("help nosuch"));
		assertEquals("help: no such command [nosuch]\n", out());
		// exit throws out of executeCommand, so echo b never runs. logout does the same, and out
		// then still holds only the a from the first line.
		assertThrows(ShellExitException.class, () -> run("echo a; exit; echo b"));
		assertThrows(ShellExitException.class, () -> run("logout"));
		assertEquals("a\n", out());
	}
}
