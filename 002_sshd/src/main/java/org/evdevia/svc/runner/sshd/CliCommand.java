package org.evdevia.svc.runner.sshd;

/**
 * A single method, so commands can be written as lambdas returning their exit code.
 */
@FunctionalInterface
public interface CliCommand {
	/**
	 * Executes the current command with the given parameters.
	 *
	 * @param parameters The parameters to be passed to the command.
	 * @return The exit code of the command.
	 */
	public int execute(CommandParameters parameters) throws Exception; // NOSONAR
}
