/*
 * Supplies command-name completion to a jline line reader and also acts as that reader's parser.
 * complete parses the whole line with CommandParser and walks the parse tree to find the command
 * word under the cursor, looking inside command substitutions too. It then expands that word
 * through ShellExecutionEngine without side effects and offers each resolver command starting with
 * the expanded prefix. parse hands jline a minimal parsed line whose current word is empty, so
 * candidates are only the text still to be typed.
 */
package org.evdevia.svc.runner.sshd;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.evdevia.parsercombinators.ParseException;
import org.evdevia.svc.runner.sshd.CommandParser.DoubleQuotedPart;
import org.evdevia.svc.runner.sshd.CommandParser.DoubleQuotedPart.CommandSubstitution;
import org.evdevia.svc.runner.sshd.CommandParser.DoubleQuotedPart.QuotedLiteral;
import org.evdevia.svc.runner.sshd.CommandParser.ParsedCommand;
import org.evdevia.svc.runner.sshd.CommandParser.Pipeline;
import org.evdevia.svc.runner.sshd.CommandParser.RedirectionKind;
import org.evdevia.svc.runner.sshd.CommandParser.Span;
import org.evdevia.svc.runner.sshd.CommandParser.Word;
import org.evdevia.svc.runner.sshd.CommandParser.WordPart;
import org.jline.reader.Candidate;
import org.jline.reader.Completer;
import org.jline.reader.CompletingParsedLine;
import org.jline.reader.LineReader;
import org.jline.reader.ParsedLine;
import org.jline.reader.Parser;
import org.jline.reader.SyntaxError;

public class CommandCompleter implements Completer, Parser {
	private final ShellExecutionEngine executionEngine;

	/**
	 * Returns the first present result in list order and stops evaluating there; an empty list or
	 * no match gives empty.
	 */
	private static final <R, T> Optional<R> firstSome(List<T> list, Function<T, Optional<R>> fn) {
		for (var i : list) {
			var value = fn.apply(i);
			if (value.isPresent()) {
				return value;
			}
		}
		return Optional.empty();
	}

	/**
	 * Keeps the found word together with its source span, so complete can check that the cursor
	 * sits at the word's end.
	 */
	record WordWithSpan(Word word, Span span) {
	}

	/**
	 * Only a command substitution can hold a command word; quoted literal text yields nothing.
	 */
	private static final Optional<WordWithSpan> extractDoubleQuotedPartMainWord(DoubleQuotedPart part, int cursor) {
		if (part instanceof CommandSubstitution sub) {
			return extractMainWord(sub.command(), cursor);
		} else if (part instanceof QuotedLiteral lit) {
			return Optional.empty();
		} else {
			throw new RuntimeException("Unsupported");
		}
	}

	/**
	 * Recurses into substitutions and double-quoted parts; a plain literal part holds no nested
	 * command.
	 */
	private static final Optional<WordWithSpan> extractWordPartMainWord(WordPart part, int cursor) {
		if (part instanceof WordPart.CommandSubstitution sub) {
			return extractMainWord(sub.command(), cursor);
		} else if (part instanceof WordPart.Literal lit) {
			return Optional.empty();
		} else if (part instanceof WordPart.DoubleQuoted doubleQuoted) {
			return firstSome(doubleQuoted.parts(), dqPart -> extractDoubleQuotedPartMainWord(dqPart, cursor));
		} else {
			throw new RuntimeException("Unsupported");
		}
	}

	private static final Optional<WordWithSpan> extractWordMainWord(Word word, int cursor) {
		return firstSome(word.parts(), wordPart -> extractWordPartMainWord(wordPart, cursor));
	}

	private static final Optional<WordWithSpan> extractRedirectionKindMainWord(RedirectionKind kind, int cursor) {
		if (kind instanceof RedirectionKind.Duplicate dup) {
			return extractWordMainWord(dup.duplicatedFd(), cursor);
		} else if (kind instanceof RedirectionKind.File file) {
			return extractWordMainWord(file.word(), cursor);
		} else if (kind instanceof RedirectionKind.HereDocument hd) {
			return Optional.empty(); // Assume there is no command substitution in here.
		} else {
			throw new RuntimeException("Unsupported");
		}
	}

	/**
	 * Nested substitutions inside the main word are searched before the main word itself, so a
	 * cursor inside them completes the inner command. The main-word span check includes both ends,
	 * so a cursor just past the last character still matches. Other words, assignment values and
	 * redirection targets are searched only for nested substitutions and are never matched
	 * themselves.
	 */
	private static final Optional<WordWithSpan> extractCommandMainWord(CommandParser.Command command, int cursor) {
		if (command instanceof CommandParser.Command.Simple simple) {
			return extractWordMainWord(simple.mainWord(), cursor)
					.or(() -> cursor >= simple.mainWordSpan().start() && cursor <= simple.mainWordSpan().end()
							? Optional.of(new WordWithSpan(simple.mainWord(), simple.mainWordSpan())) : Optional.empty())
					.or(() -> firstSome(simple.otherWords(), otherWord -> extractWordMainWord(otherWord, cursor)))
					.or(() -> firstSome(simple.assignments(),
							assignment -> extractWordMainWord(assignment.value(), cursor)))
					.or(() -> firstSome(simple.redirections(),
							redirection -> extractRedirectionKindMainWord(redirection.kind(), cursor)));
		} else {
			throw new RuntimeException("Unsupported");
		}
	}

	private static final Optional<WordWithSpan> extractPipelineMainWord(Pipeline pipeline, int cursor) {
		return firstSome(pipeline.commands(), command -> extractCommandMainWord(command, cursor));
	}

	/**
	 * Checks each list element's first pipeline, then the pipelines joined to it by and-or
	 * operators.
	 */
	private static final Optional<WordWithSpan> extractMainWord(ParsedCommand command, int cursor) {
		return firstSome(command.list(),
				posixElement -> extractPipelineMainWord(posixElement.andOr().firstPipeline(), cursor)
						.or(() -> firstSome(posixElement.andOr().elements(),
								andOrElement -> extractPipelineMainWord(andOrElement.pipeline(), cursor))));
	}

	public CommandCompleter(ShellExecutionEngine executionEngine) {
		this.executionEngine = executionEngine;
	}

	@Override
	public void complete(LineReader reader, ParsedLine line, List<Candidate> candidates) {
		var commandString = line.line();
		int cursor = line.cursor();

		final ParsedCommand command;
		// A line that does not parse gets no candidates instead of an error.
		try {
			command = CommandParser.parseCommand(commandString);
		} catch (ParseException e) {
			return;
		}
		var mainWordOpt = extractMainWord(command, cursor);
		if (!mainWordOpt.isPresent()) {
			return;
		}
		var mainWordSpan = mainWordOpt.get().span();
		var mainWord = mainWordOpt.get().word();
		// Completes only with the cursor exactly at the word's end: for a word spanning 0 to 2,
		// cursor 2 completes and cursor 1 does not.
		if (cursor != mainWordSpan.end()) {
			return;
		}
		// Words that cannot be expanded without side effects get no candidates.
		var expanded = executionEngine.expandWordWithoutSideEffects(mainWord);
		if (!expanded.isPresent()) {
			return;
		}
		var prefix = expanded.get();
		var resolverCandidates = executionEngine.getResolver().listCommands(prefix, executionEngine.getEnv());
		for (var candidate : resolverCandidates) {
			// The inserted value is the suffix after the prefix and the display is the full name:
			// prefix "gi" and name "git" give value "t". substring expects each name to be at
			// least as long as the prefix.
			candidates.add(
					new Candidate(candidate.name().substring(prefix.length()), candidate.name(), null, null, null, null,
							true /* complete */, 0));
		}
	}

	@Override
	public ParsedLine parse(String line, int cursor, Parser.ParseContext context) throws SyntaxError {
		var word = "";
		// The words are the text before the cursor, an empty current word, and the text after;
		// wordIndex 1 selects the empty one.
		var words = List.of(line.substring(0, cursor), word, line.substring(cursor));
		return new CompletingParsedLine() {
			@Override
			public CharSequence escape(CharSequence candidate, boolean complete) {
				// Candidates are used as given, with no quoting or escaping.
				return candidate;
			}

			@Override
			public int rawWordCursor() {
				return 0;
			}

			@Override
			public int rawWordLength() {
				return 0;
			}

			@Override
			public String word() {
				return word;
			}

			@Override
			public int wordCursor() {
				return 0;
			}

			public int wordIndex() {
				return 1;
			}

			public List<String> words() {
				return words;
			}

			@Override
			public String line() {
				return line;
			}

			@Override
			public int cursor() {
				return cursor;
			}
		};
	}
}
