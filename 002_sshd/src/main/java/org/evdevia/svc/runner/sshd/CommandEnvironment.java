/*
 * Holds one command's environment variables, its descriptor-number-to-PosixFileDescriptor map and
 * its working directory. The with- methods return new records instead of changing this one. withFd
 * closes the descriptor it replaces and puts the new one in a copied map. duplicate calls
 * duplicate on every descriptor, and close closes every descriptor in the map.
 */
package org.evdevia.svc.runner.sshd;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public record CommandEnvironment(Map<String, String> envVars, Map<Integer, PosixFileDescriptor> fds, String cwd)
		implements Closeable {

	/**
	 * Passes the other record's map instances on, so both records share the same maps.
	 */
	public CommandEnvironment(CommandEnvironment other) {
		this(other.envVars(), other.fds(), other.cwd());
	}

	/**
	 * Descriptor 0; throws NullPointerException if it is missing or has no input stream.
	 */
	public InputStream stdin() {
		return Objects.requireNonNull(
				Objects.requireNonNull(fds.get(0), "No stdin stream defined").in());
	}

	public OutputStream stdout() {
		return Objects.requireNonNull(
				Objects.requireNonNull(fds.get(1), "No stdout stream defined").out());
	}

	public OutputStream stderr() {
		return Objects.requireNonNull(
				Objects.requireNonNull(fds.get(2), "No stderr stream defined").out());
	}

	public CommandEnvironment withFds(Map<Integer, PosixFileDescriptor> fds) {
		return new CommandEnvironment(this.envVars, fds, this.cwd);
	}


	/**
	 * The replaced descriptor is closed even though this record's map still refers to it.
	 */
	public CommandEnvironment withFd(int key, PosixFileDescriptor value) {
		if (fds().get(key) != null) {
			fds().get(key).close();
		}
		var newFds = new HashMap<>(fds());
		newFds.put(key, value);
		return this.withFds(newFds);
	}

	public CommandEnvironment withStdout(PosixFileDescriptor value) {
		return withFd(1, value);
	}

	public CommandEnvironment withStdin(PosixFileDescriptor value) {
		return withFd(0, value);
	}

	/**
	 * Variables and working directory are shared; only the descriptors are duplicated into a new
	 * map.
	 */
	public CommandEnvironment duplicate() {
		return new CommandEnvironment(this.envVars,
				fds.entrySet().stream()
						.map(entry -> Map.entry(entry.getKey(), entry.getValue().duplicate())).collect(
								Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)),
				this.cwd);
	}

	@Override
	public void close() {
		for (var posixFd : fds.values()) {
			posixFd.close();
		}
	}

	/**
	 * Autoflush is off, so output appears only after flush or close; an unmapped fd throws
	 * NullPointerException.
	 */
	public PrintWriter fdWriter(int fd) {
		return new PrintWriter(new CloseProtectedOutputStream(fds.get(fd).out()), false, StandardCharsets.UTF_8);
	}

	public PrintWriter stderrWriter() {
		return fdWriter(2);
	}

	public PrintWriter stdoutWriter() {
		return fdWriter(1);
	}

	public void printException(Throwable e) {
		// Closing the writer flushes the stack trace out to descriptor 2.
		try (var writer = stderrWriter()) {
			e.printStackTrace(writer);
		}
	}
}
