package org.evdevia.svc.runner.sshd;

import java.util.List;

/**
 * Finds the commands of the shell by name.
 */
public interface CommandResolver {
	/**
	 * @return the command, or null if this resolver has none of that name.
	 */
	CliCommand resolveCommand(String commandName, CommandEnvironment env);

	List<CommandInfo> listCommands(String commandNamePrefix, CommandEnvironment env);
}
