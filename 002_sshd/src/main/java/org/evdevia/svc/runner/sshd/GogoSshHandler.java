/*
 * Bridges JLine's SSH server callbacks to the shell: executeHandler and interactiveHandler return
 * consumers bound to runSingleCommand and runInteractive. Both pass the injected executor and
 * resolver on, so these must be set first, and both use the JVM's user.dir as working directory.
 */
package org.evdevia.svc.runner.sshd;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.jline.builtins.ssh.Ssh;
import org.jline.utils.InfoCmp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GogoSshHandler {
	private static final Logger log = LoggerFactory.getLogger(GogoSshHandler.class);

	private CommandResolver resolver;
	private ExecutorService executor;
	private String version;

	public void setResolver(CommandResolver resolver) {
		this.resolver = resolver;
	}

	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Parses the exec request once, then runs it in a new engine whose descriptors 0, 1 and 2 are
	 * the session's input, output and error streams. try-with-resources closes the engine however
	 * the command ends.
	 */
	public void runSingleCommand(Ssh.ExecuteParams params) {
		if (log.isDebugEnabled()) {
			log.debug("GogoSshHandler.runSingleCommand: env={}", params.getEnv());
		}

		final var parsedCommand = CommandParser.parseCommand(params.getCommand());
		try (final var shell = new ShellExecutionEngine(executor, resolver,
			new CommandEnvironment(params.getEnv(),
				Map.of(
					0, PosixFileDescriptor.ofInput(params.getIn()),
					1, PosixFileDescriptor.ofOutput(params.getOut()),
					2, PosixFileDescriptor.ofOutput(params.getErr())),
				System.getProperty("user.dir")))) {
			shell.executeCommand(parsedCommand);
		} catch (ShellExitException e) {
			// Leaving the shell ends the command.
		} catch (IOException e) {
			// An I/O failure is rethrown unchecked to the SSH callback.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Runs the interactive shell on the session's own terminal and environment, passing the
	 * configured version along.
	 */
	public void runInteractive(Ssh.ShellParams params) {
		if (log.isDebugEnabled()) {
			log.debug("GogoSshHandler.runInteractive: cap.carriage_return=[{}]",
				params.getTerminal().getBooleanCapability(InfoCmp.Capability.carriage_return));
			log.debug("GogoSshHandler.runInteractive: env={}", params.getEnv());
		}

		try {
			InteractiveShell.runInteractiveShell(version, executor, resolver, params.getTerminal(), params.getEnv(), System.getProperty("user.dir"));
		} finally {
			// The session is closed only after the interactive shell has returned or failed.
			params.getCloser().run();
		}
	}

	public Consumer<Ssh.ExecuteParams> executeHandler() {
		return this::runSingleCommand;
	}

	public Consumer<Ssh.ShellParams> interactiveHandler() {
		return this::runInteractive;
	}
}
