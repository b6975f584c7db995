/*
 * Runs two end-to-end checks of the SSH console. The first starts a runner on the test etc folder
 * through reflection and authorizes a freshly generated RSA key. It then logs in with the Apache
 * MINA SSHD client, runs one command directly, and drives an interactive shell channel through a
 * pipe, waiting for output text after each line it sends. The second runs GogoSshHandler directly
 * on a terminal whose line discipline runs in Java, and checks that Ctrl-C at the prompt fires the
 * close callback. awaitOutput paces both, since the console answers on its own threads.
 */
package org.evdevia.svc.runner.sshd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.evdevia.svc.api.ServiceContext;
import org.jline.builtins.ssh.Ssh;
import org.jline.terminal.Terminal;
import org.jline.terminal.impl.ExternalTerminal;
import org.junit.jupiter.api.Test;

/**
 * Logs in to the console of a runner started on the test etc folder.
 */
class SshdComponentTest {

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, then asserts once more with the whole
	 * output as the failure message.
	 */
	private static void awaitOutput(ByteArrayOutputStream out, String text) throws InterruptedException {
		for (int i = 0; i < 100 && !out.toString(StandardCharsets.UTF_8).contains(text); ++i) {
			Thread.sleep(100);
		}
		assertTrue(out.toString(StandardCharsets.UTF_8).contains(text), out.toString(StandardCharsets.UTF_8));
	}

	@Test
	void loginRunsCommandsAndAShell() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		Path sshdDir = Path.of(System.getProperty("svc.runner.etcPath"), "sshd.d");
		Files.createDirectories(sshdDir);
		// Writes the public key as an authorized_keys line in sshd.d under the folder named by the
		// svc.runner.etcPath system property, before the runner starts.
		Files.writeString(sshdDir.resolve("authorized_keys"), PublicKeyEntry.toString(kp.getPublic()) + "\n");
		// The runner is on the class path; javac can't see its package from within this module.
		Class.forName("org.evdevia.svc.runner.Config").getMethod("registerSecurityProviders").invoke(null);
		ServiceContext ctx = (ServiceContext) Class.forName("org.evdevia.svc.runner.ServiceContextImpl").getConstructor().newInstance();
		ctx.getClass().getMethod("start").invoke(ctx);
		ctx.synchronize(20000);
		SshClient client = SshClient.setUpDefaultClient();
		client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
		client.start();
		try (ClientSession session = client.connect("tester", "127.0.0.1", 28108).verify(10000).getSession()) {
			session.addPublicKeyIdentity(kp);
			session.auth().verify(10000);
			String ls = session.executeRemoteCommand("svc:ls");
			// svc:ls prints a table of components, and the check looks for the row of
			// SshdComponent in state COMMITTED.
			assertTrue(ls.contains("| org.evdevia.svc.runner.sshd.SshdComponent| COMMITTED |   8"), ls);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PipedOutputStream in = new PipedOutputStream();
			try (ChannelShell shell = session.createShellChannel()) {
				shell.setIn(new PipedInputStream(in));
				shell.setOut(out);
				shell.setErr(out);
				shell.open().verify(10000);
				awaitOutput(out, "svc-runner SSH console");
				// The substitution runs svc:layers inside the console and pipes its output to the
				// external tr, so the expected table text comes back upper-cased.
				in.write("echo \"$(svc:layers)\" | tr a-z A-Z\n".getBytes());
				awaitOutput(out, "| $BOOT     | -");
				// The unterminated quote gets a parse error message, and the shell keeps reading:
				// the exit that follows still closes the channel.
				in.write("echo \"x\n".getBytes());
				awaitOutput(out, "Parse error at position 7: unterminated double quote");
				in.write("exit\n".getBytes());
				in.flush();
				assertTrue(shell.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 10000).contains(ClientChannelEvent.CLOSED));
			}
		} finally {
			client.stop();
			ctx.getClass().getMethod("stop", int.class).invoke(ctx, 10000);
		}
	}

	@Test
	void ctrlCAtThePromptEndsTheShellAndClosesTheSession() throws Exception {
		PipedOutputStream in = new PipedOutputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The terminal the console gets without a native pty: its line discipline runs in Java, and
		// Ctrl-C interrupts the line reader.
		Terminal terminal = new ExternalTerminal("test", "xterm", new PipedInputStream(in), out, StandardCharsets.UTF_8);
		GogoSshHandler handler = new GogoSshHandler();
		handler.setResolver(new ListResolver(List.of()));
		handler.setExecutor(Executors.newCachedThreadPool());
		CountDownLatch closed = new CountDownLatch(1);
		new Thread(() -> handler.runInteractive(new Ssh.ShellParams(Map.of("USER", "u"), null, terminal, closed::countDown))).start();
		// Waits for this text in the output, so the key is sent only after the handler has started
		// writing to the terminal.
		awaitOutput(out, "[?2004h");
		// Byte 3 is the Ctrl-C character. Nothing else is typed, so the prompt line is empty when
		// it arrives.
		in.write(3);
		in.flush();
		// The latch counts down only through the close callback passed in ShellParams.
		assertTrue(closed.await(10, TimeUnit.SECONDS));
	}
}
