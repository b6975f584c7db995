package org.evdevia.svc.runner.sshd;

import java.util.List;

/**
 * Asks its resolvers in turn: the first one that resolves a name wins, and listings are joined.
 */
public class ListResolver implements CommandResolver {
	private final List<CommandResolver> resolvers;

	public ListResolver(List<CommandResolver> resolvers) {
		this.resolvers = resolvers;
	}

	@Override
	public CliCommand resolveCommand(String commandName, CommandEnvironment env) {
		for (CommandResolver resolver : resolvers) {
			CliCommand command = resolver.resolveCommand(commandName, env);
			if (command != null) {
				return command;
			}
		}
		return null;
	}

	@Override
	public List<CommandInfo> listCommands(String commandNamePrefix, CommandEnvironment env) {
		return resolvers.stream().flatMap(resolver -> resolver.listCommands(commandNamePrefix, env).stream()).toList();
	}
}
