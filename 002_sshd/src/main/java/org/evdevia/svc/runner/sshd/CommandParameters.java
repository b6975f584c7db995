/*
 * Bundles a command's environment with its argument list; each accessor delegates to the
 * environment, so stdin, stdout and stderr throw when descriptor 0, 1 or 2 is missing.
 */
package org.evdevia.svc.runner.sshd;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public record CommandParameters(CommandEnvironment env, List<String> arguments) {

	public Map<String, String> envVars() {
		return env.envVars();
	}

	public Map<Integer, PosixFileDescriptor> fds() {
		return env.fds();
	}

	public String cwd() {
		return env.cwd();
	}

	public InputStream stdin() {
		return env.stdin();
	}

	public OutputStream stdout() {
		return env.stdout();
	}

	public OutputStream stderr() {
		return env.stderr();
	}
}
