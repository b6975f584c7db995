/*
 * Runs GogoCommandResolver over one command set, keyed "test", whose methods declare their options
 * and arguments with annotations. run resolves the first argument as a command name and executes
 * it with the whole list, command name included. Fd 1 and 2 both write to one buffer, so usage and
 * error text land where out() reads them. The tests cover binding, the status codes for bad input,
 * help output, and how names with and without the set prefix are resolved and listed.
 */
package org.evdevia.svc.runner.sshd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.evdevia.svc.api.cmd.Argument;
import org.evdevia.svc.api.cmd.CommandSet;
import org.evdevia.svc.api.cmd.Descriptor;
import org.evdevia.svc.api.cmd.Parameter;
import org.junit.jupiter.api.Test;

class GogoCommandResolverTest {

	/**
	 * bind uses a flag given by presentValue and absentValue strings, an option with a default,
	 * one required argument and a long[] that takes the rest; broken has an Object argument.
	 */
	public static class TestCommands implements CommandSet {
		public List<String> getCommands() {
			return List.of("bind", "broken");
		}

		@Descriptor("Binds its arguments.")
		public void bind(PrintStream out,
				@Descriptor("A flag.") @Parameter(names = { "-f", "--flag" }, presentValue = "true", absentValue = "false") boolean flag,
				@Descriptor("A number.") @Parameter(names = { "-n", "--number" }, absentValue = "3") int n,
				@Descriptor("The first.") @Argument("first") String first,
				@Descriptor("The rest.") @Argument("rest") long[] rest) {
			out.println(flag + " " + n + " " + first + " " + Arrays.toString(rest));
		}

		@Descriptor("Has an argument type that cannot be bound.")
		public void broken(PrintStream out, @Descriptor("x") @Argument("x") Object x) {
		}
	}

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final GogoCommandResolver resolver = new GogoCommandResolver();
	private final CommandEnvironment env = new CommandEnvironment(Map.of(), Map.of(1, PosixFileDescriptor.ofOutput(out), 2, PosixFileDescriptor.ofOutput(out)), "/");

	{
		// The instance initializer runs for each test instance, so every resolver gets the same
		// supplier before use.
		resolver.setGetCommandSets(() -> Map.of("test", new TestCommands()));
	}

	private int run(String... args) throws Exception {
		out.reset();
		return resolver.resolveCommand(args[0], env).execute(new CommandParameters(env, List.of(args)));
	}

	private String out() {
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void optionsAndArgumentsAreBoundByTheirAnnotations() throws Exception {
		// "-f" sets the flag to "true", "--number 5" replaces the default 3, "a" becomes first,
		// and 1, 2 fill rest.
		assertEquals(0, run("test:bind", "-f", "--number", "5", "a", "1", "2"));
		assertEquals("true 5 a [1, 2]\n", out());
		assertEquals(0, run("bind", "a"));
		assertEquals("false 3 a []\n", out());
		// Each failed binding answers with status 1 and writes its reason instead of throwing.
		assertEquals(1, run("bind"));
		assertTrue(out().contains("Missing argument [first]"));
		assertEquals(1, run("bind", "-n", "x", "a"));
		assertTrue(out().contains("NumberFormatException"));
		assertEquals(1, run("bind", "--bogus"));
		assertTrue(out().startsWith("Unrecognized option: --bogus"));
		// -h prints usage and ends with status 0.
		assertEquals(0, run("bind", "-h"));
		assertTrue(out().contains("usage:  bind") && out().contains("rest...") && out().contains("Binds its arguments."));
	}

	@Test
	void resolvingAndListing() {
		// An unknown set prefix, an unknown name and a method whose arguments cannot be bound all
		// resolve to null.
		assertNull(resolver.resolveCommand("other:bind", env));
		assertNull(resolver.resolveCommand("nosuch", env));
		assertNull(resolver.resolveCommand("broken", env));
		// A prefix that begins the set key, "test:" or "t", lists qualified names; one that begins
		// a method name, "b", lists plain names.
		assertEquals(List.of("test:bind", "test:broken"), resolver.listCommands("test:", env).stream().map(CommandInfo::name).toList());
		assertEquals(List.of("test:bind", "test:broken"), resolver.listCommands("t", env).stream().map(CommandInfo::name).toList());
		assertEquals(List.of("bind", "broken"), resolver.listCommands("b", env).stream().map(CommandInfo::name).toList());
	}
}
