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

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.evdevia.svc.api.ServiceContext;
import org.junit.jupiter.api.Test;

/**
 * Logs in to the console of a runner started on the test etc folder.
 */
class SshdComponentTest {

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
			assertTrue(ls.contains("| org.evdevia.svc.runner.sshd.SshdComponent| COMMITTED |   8"), ls);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PipedOutputStream in = new PipedOutputStream();
			try (ChannelShell shell = session.createShellChannel()) {
				shell.setIn(new PipedInputStream(in));
				shell.setOut(out);
				shell.setErr(out);
				shell.open().verify(10000);
				awaitOutput(out, "svc-runner SSH console");
				in.write("echo \"$(svc:layers)\" | tr a-z A-Z\n".getBytes());
				awaitOutput(out, "| $BOOT     | -");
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
}
