/*
 * Colours a jline input buffer by parsing it with CommandParser and gathering styled spans from
 * the parse tree. Each simple command's main word is expanded without side effects and resolved:
 * green if the resolver finds it, bright red bold if not. Double quotes and quoted text are
 * yellow, and command substitutions are walked recursively. Spans are sorted by a comparator that
 * throws on overlap, then attribute fills the gaps with unstyled text. A buffer that fails to
 * parse is shown entirely in the error style.
 */
package org.evdevia.svc.runner.sshd;

import static org.jline.utils.AttributedStyle.BRIGHT;
import static org.jline.utils.AttributedStyle.DEFAULT;
import static org.jline.utils.AttributedStyle.GREEN;
import static org.jline.utils.AttributedStyle.RED;
import static org.jline.utils.AttributedStyle.YELLOW;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.evdevia.parsercombinators.ParseException;
import org.evdevia.parsercombinators.string.StringParseInput;
import org.evdevia.svc.runner.sshd.CommandParser.AssignmentWord;
import org.evdevia.svc.runner.sshd.CommandParser.DoubleQuotedPart;
import org.evdevia.svc.runner.sshd.CommandParser.ParsedCommand;
import org.evdevia.svc.runner.sshd.CommandParser.Redirection;
import org.evdevia.svc.runner.sshd.CommandParser.RedirectionKind;
import org.evdevia.svc.runner.sshd.CommandParser.Span;
import org.evdevia.svc.runner.sshd.CommandParser.Word;
import org.evdevia.svc.runner.sshd.CommandParser.WordPart;
import org.jline.reader.Highlighter;
import org.jline.reader.LineReader;
import org.jline.utils.AttributedString;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandHighlighter implements Highlighter {
	private static final Logger log = LoggerFactory.getLogger(CommandHighlighter.class);
	private final ShellExecutionEngine executionEngine;

	public CommandHighlighter(ShellExecutionEngine executionEngine) {
		this.executionEngine = executionEngine;
	}

	/**
	 * One styled range of the buffer, given by the span's start and end offsets.
	 */
	record HighlightSpan(Span span, AttributedStyle style) {
	}

	private AttributedStyle resolvedCommandStyle = DEFAULT.foreground(GREEN);
	private AttributedStyle doubleQuotedStyle = DEFAULT.foreground(YELLOW);
	/**
	 * Unresolved commands and parse errors share the same bright red bold look.
	 */
	private AttributedStyle unresolvedCommandStyle = DEFAULT.foreground(RED + BRIGHT).bold();
	private AttributedStyle parseErrorStyle = DEFAULT.foreground(RED + BRIGHT).bold();

	private Stream<HighlightSpan> extractDoubleQuotedPartHighlights(DoubleQuotedPart part) {
		if (part instanceof DoubleQuotedPart.QuotedLiteral lit) {
			return Stream.of(new HighlightSpan(lit.span(), doubleQuotedStyle));
		} else if (part instanceof DoubleQuotedPart.CommandSubstitution sub) {
			return extractHighlights(sub.command());
		} else {
			throw new RuntimeException("Unsupported");
		}
	}

	private Stream<HighlightSpan> extractWordPartHighlights(WordPart part) {
		if (part instanceof WordPart.DoubleQuoted doubleQuoted) {
			// Each quote mark is emitted as its own span next to the inner parts, so inner spans
			// must not cover the quotes or sorting will throw.
			return Stream.concat(Stream.of(new HighlightSpan(doubleQuoted.openQuoteSpan(), doubleQuotedStyle),
					new HighlightSpan(doubleQuoted.closeQuoteSpan(), doubleQuotedStyle)),
					doubleQuoted.parts().stream().flatMap(this::extractDoubleQuotedPartHighlights));
		} else if (part instanceof WordPart.Literal lit) {
			// Unquoted literal text keeps the default look.
			return Stream.empty();
		} else if (part instanceof WordPart.CommandSubstitution sub) {
			return extractHighlights(sub.command());
		} else {
			throw new RuntimeException("Unsupported");
		}
	}

	private Stream<HighlightSpan> extractWordHighlights(Word word) {
		return word.parts().stream().flatMap(this::extractWordPartHighlights);
	}

	private Stream<HighlightSpan> extractRedirectionKindHighlights(RedirectionKind kind) {
		if (kind instanceof RedirectionKind.Duplicate dup) {
			return extractWordHighlights(dup.duplicatedFd());
		} else if (kind instanceof RedirectionKind.File file) {
			return extractWordHighlights(file.word());
		} else {
			// Here-documents and any other redirection kind give no highlights.
			return Stream.empty();
		}
	}

	private Stream<HighlightSpan> extractCommandHighlights(CommandParser.Command command) {
		if (command instanceof CommandParser.Command.Simple simple) {
			// When expansion succeeds, the whole main-word span gets one colour and substitutions
			// inside it are not highlighted separately. When expansion fails, the word's own inner
			// highlights are used instead.
			final Stream<HighlightSpan> mainWordHighlights = executionEngine
					.expandWordWithoutSideEffects(simple.mainWord())
					.map(expanded -> executionEngine.getResolver().resolveCommand(expanded, executionEngine.getEnv())
							!= null ? resolvedCommandStyle : unresolvedCommandStyle)
					.map(style -> Stream.of(new HighlightSpan(simple.mainWordSpan(), style)))
					.orElseGet(() -> extractWordHighlights(simple.mainWord()));
			// Order here does not matter, because highlight sorts the spans afterwards.
			return Stream.of(mainWordHighlights,
					simple.assignments().stream().map(AssignmentWord::value).flatMap(this::extractWordHighlights),
					simple.otherWords().stream().flatMap(this::extractWordHighlights),
					simple.redirections().stream().map(Redirection::kind)
							.flatMap(this::extractRedirectionKindHighlights)).flatMap(Function.identity());
		} else {
			throw new RuntimeException("Unsupported");
		}
	}

	/**
	 * Flattens list elements into and-or lists, then pipelines, then commands.
	 */
	private Stream<HighlightSpan> extractHighlights(ParsedCommand command) {
		return command.list().stream()
				.map(listElement -> listElement.andOr())
				.flatMap(
						andOr -> Stream.concat(Stream.of(andOr.firstPipeline()),
								andOr.elements().stream().map(CommandParser.AndOrElement::pipeline)))
				.flatMap(pipeline -> pipeline.commands().stream())
				.flatMap(this::extractCommandHighlights);
	}

	/**
	 * Orders spans by start; identical spans compare equal. Touching spans pass, e.g. (0,3) before
	 * (3,5), but (0,4) against (3,5) or two spans with the same start and different ends log both
	 * spans and throw.
	 */
	private static final Comparator<Span> NON_OVERLAPPING = (a, b) -> {
		if (a.start() == b.start() && b.end() == a.end()) {
			return 0;
		} else if (a.start() < b.start()) {
			if (a.end() > b.start()) {
				log.warn("a = {}", a);
				log.warn("b = {}", b);
				throw new RuntimeException("Overlapping highlight ranges.");
			}
			return -1;
		} else if (a.start() > b.start()) {
			if (b.end() > a.start()) {
				log.warn("a = {}", a);
				log.warn("b = {}", b);
				throw new RuntimeException("Overlapping highlight ranges.");
			}
			return 1;
		} else {
			log.warn("a = {}", a);
			log.warn("b = {}", b);
			throw new RuntimeException("Overlapping highlight ranges.");
		}
	};

	/**
	 * Expects sorted, non-overlapping spans. For spans (0,2) and (3,5) over a 6-character text, it
	 * appends plain 0 to 0, styled 0 to 2, plain 2 to 3, styled 3 to 5, then the plain tail 5 to
	 * 6.
	 */
	private AttributedString attribute(List<HighlightSpan> spans, String text) {
		final var builder = new AttributedStringBuilder();
		int prevIndex = 0;
		for (var span : spans) {
			builder.append(new StringParseInput(text, prevIndex, span.span().start()));
			builder.append(new StringParseInput(text, span.span().start(), span.span().end()), span.style());
			prevIndex = span.span().end();
		}
		builder.append(new StringParseInput(text, prevIndex, text.length()));
		return builder.toAttributedString();
	}

	@Override
	public AttributedString highlight(LineReader reader, String buffer) {
		final ParsedCommand command;
		try {
			command = CommandParser.parseCommand(buffer);
		} catch (ParseException e) {
			// On a parse error the whole buffer gets the error style, with no position marked.
			return new AttributedString(buffer, parseErrorStyle);
		}
		// An overlap found while sorting throws out of highlight to the reader.
		var highlights = extractHighlights(command).sorted(Comparator.comparing(HighlightSpan::span, NON_OVERLAPPING))
				.toList();
		return attribute(highlights, buffer);
	}

	/**
	 * The reader's error pattern and error index are ignored; errors show only through parse
	 * failure.
	 */
	@Override
	public void setErrorPattern(Pattern errorPattern) {
		// nthg todo...
	}

	@Override
	public void setErrorIndex(int errorIndex) {
		// nthg todo...
	}
}
