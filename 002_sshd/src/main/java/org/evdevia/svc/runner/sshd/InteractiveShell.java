/*
 * Runs a read-eval-print loop for one SSH session on a JLine terminal. runInteractiveShell opens a
 * ShellExecutionEngine whose standard descriptors all point at the terminal and prints a coloured
 * banner from mkBranding. It then builds a LineReader whose highlighting, parsing and completion
 * all consult that engine. Each line is parsed by CommandParser and executed, and a
 * ShellExitException or end of input ends the loop. The engine is closed by try-with-resources
 * however the method leaves.
 */
package org.evdevia.svc.runner.sshd;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.evdevia.parsercombinators.ParseException;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.terminal.Terminal;
import org.jline.utils.AttributedString;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

public class InteractiveShell {

    // '\u2572' stands in for a backslash in the banner art and is replaced afterwards
    private static final String SVC_RUNNER_BANNER = ("     _________  __ ____           _______ __ __  ____   ____   ___________\n    /  ___/\u2572  \u2572/ // ___\u2572   ______ \u2572_  __ \u2572  |  \u2572/    \u2572 /    \u2572_/ __ \u2572_  __ \u2572\n    \u2572___ \u2572  \u2572   /\u2572  \u2572___  /_____/  |  | \u2572/  |  /   |  \u2572   |  \u2572  ___/|  | \u2572/\n   /_____/   \u2572_/  \u2572_____|          |__|  |____/|___|  /___|  /\u2572___  >__|\n                                                    \u2572/     \u2572/     \u2572/\n")
    .stripTrailing().replace('\u2572', '\\').replace("\n", System.lineSeparator());

    /**
     * Shortcut used by mkBranding to set command names and key hints in bold.
     */
    private static final AttributedString bold(String text) {
        return new AttributedString(text, AttributedStyle.BOLD);
    }

    /**
     * Prints the banner art in cyan, then switches back to the default style for the version line
     * and usage hints. Every line break uses the platform separator, matching the separator
     * already substituted into the banner.
     */
    private static final AttributedString mkBranding(String version) {
        return new AttributedStringBuilder()
                .style(AttributedStyle.DEFAULT.foreground(AttributedStyle.CYAN))
                .append(SVC_RUNNER_BANNER)
                .style(AttributedStyle.DEFAULT)
                .append(System.lineSeparator())
                .append(System.lineSeparator())
                .append(bold("  clazzes.org svc-runner SSH console")).append(" (")
                .append(version)
                .append(")")
                .append(System.lineSeparator())
                .append(System.lineSeparator())
                .append("Hit '").append(bold("help")).append("' for a list of available commands")
                .append(System.lineSeparator())
                .append("and '").append(bold("help [cmd]")).append("' for help on a specific command.")
                .append(System.lineSeparator())
                .append("Hit '").append(bold("<ctrl-d>")).append("' or type '").append(bold("logout")).append("'"
                 + " or '").append(bold("exit")).append("' to disconnect")
                .append(" shell from current session.")
                .append(System.lineSeparator())
                .toAttributedString();
    }

    public static final void runInteractiveShell(String version, ExecutorService executor, CommandResolver resolver, Terminal terminal, Map<String, String> envVars, String cwd) {
        // Descriptors 0, 1 and 2 each receive their own duplicate of this terminal descriptor
        // rather than sharing one object.
        PosixFileDescriptor terminalFd = PosixFileDescriptor.ofTerminal(terminal);

        // shell engine
        try (ShellExecutionEngine shell = new ShellExecutionEngine(executor, resolver, new CommandEnvironment(envVars, Map.of(0, terminalFd.duplicate(), 1, terminalFd.duplicate(), 2, terminalFd.duplicate()), cwd))) {

            // branding
            mkBranding(version).print(terminal);

            // line reading
            CommandCompleter completer = new CommandCompleter(shell);
            // CommandCompleter serves as both the parser and the completer, so word splitting and
            // completion follow the same rules. NoopExpander stops the reader from rewriting input
            // before it is parsed.
            LineReader lineReader = LineReaderBuilder.builder()
                .terminal(terminal)
                .highlighter(new CommandHighlighter(shell))
                .expander(new NoopExpander())
                .parser(completer)
                .completer(completer)
                .completionMatcher(new CommandCompletionMatcher())
                .build();

            // REPL
            String user = envVars.get("USER");
            // readLine throws EndOfFileException when ctrl-d is pressed on an empty line, which
            // leaves the loop just as an exit does.
            try {
                while (true) {
                    // The prompt is rebuilt on each iteration from the USER variable and the
                    // engine's current directory. For example, USER=admin in /tmp gives
                    // "admin:/tmp$ ". If USER is absent, string concatenation shows it as "null".
                    String command = lineReader.readLine(user + ":" + shell.getEnv().cwd() + "$ ");
                    try {
                        shell.executeCommand(CommandParser.parseCommand(command));
                    } catch (ShellExitException e) {
                        // Breaking out leads to the end of the try-with-resources, which closes
                        // the engine.
                        break;
                    } catch (ParseException e) {
                        // A syntax error is printed in red and the loop continues with a fresh
                        // prompt. Any other runtime exception from execution leaves both the loop
                        // and the method.
                        AttributedString redColoredErrorMessage = new AttributedString(
                                e.getError().getCompositeMessage(),
                                AttributedStyle.DEFAULT.foreground(AttributedStyle.RED));
                        redColoredErrorMessage.println(terminal);
                    }
                }
            } catch (EndOfFileException e) {
                // fine, just exit
            }
        } catch (IOException e) {
            // An IOException from creating, using or closing the engine is rethrown unchecked,
            // because the method declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

}
