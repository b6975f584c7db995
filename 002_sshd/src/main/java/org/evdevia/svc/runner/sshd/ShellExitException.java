package org.evdevia.svc.runner.sshd;

/**
 * Thrown by the built-ins exit and logout to end the shell session.
 */
public class ShellExitException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ShellExitException() {
		super("exit");
	}
}
