/*
 * Hand-written recursive-descent parser that turns a whole input string into a tree of lists,
 * and-or chains, pipelines and simple commands. Each parse uses a fresh instance whose pos cursor
 * is shared by all methods; each method starts at pos and leaves it just past what it consumed.
 * depth makes ')' end words and lists inside $(...). resumeAfterHereDocs lets a newline jump over
 * here-document bodies that parseHereDocument has already read ahead. Errors are ParseExceptions
 * carrying the current offset.
 */
package org.evdevia.svc.runner.sshd;

import java.util.ArrayList;
import java.util.List;

import org.evdevia.parsercombinators.ParseError;
import org.evdevia.parsercombinators.ParseException;

/**
 * Parses the console's shell language, a small part of the POSIX shell: lists separated by ; and
 * newlines, && and ||, pipelines, simple commands with NAME=value assignments, redirections (<,
 * >, >>, n>&m, <<WORD), single and double quotes, backslash escapes and $(...). Spans are offsets
 * into the whole input, end exclusive, also inside $(...).
 */
public final class CommandParser {

	public record Span(int start, int end) {
	}

	public record ParsedCommand(List<ListElement> list) {
	}

	public record ListElement(AndOr andOr) {
	}

	public record AndOr(Pipeline firstPipeline, List<AndOrElement> elements) {
	}

	public enum AndOrOperator {
		AND, OR
	}

	public record AndOrElement(AndOrOperator operator, Pipeline pipeline) {
	}

	public record Pipeline(List<Command> commands) {
	}

	public sealed interface Command {
		/**
		 * mainWordSpan covers the raw input text of the command name, quotes included; assignments
		 * precede it and otherWords follow it.
		 */
		record Simple(List<AssignmentWord> assignments, Word mainWord, Span mainWordSpan, List<Word> otherWords,
				List<Redirection> redirections) implements Command {
		}
	}

	public record AssignmentWord(String name, Word value) {
	}

	/**
	 * fd is null when the redirection names none, so the default of its kind applies.
	 */
	public record Redirection(Integer fd, RedirectionKind kind) {
	}

	public enum FileMode {
		/** < */
		READ,
		/** > */
		WRITE,
		/** >> */
		APPEND
	}

	public sealed interface RedirectionKind {
		record File(FileMode mode, Word word) implements RedirectionKind {
		}

		/**
		 * n>&m
		 */
		record Duplicate(Word duplicatedFd) implements RedirectionKind {
		}

		record HereDocument(String delimiter, String content) implements RedirectionKind {
		}
	}

	public record Word(List<WordPart> parts) {
	}

	public sealed interface WordPart {
		/**
		 * Plain text, single quoted text and backslash escapes, with the quoting removed.
		 */
		record Literal(String value) implements WordPart {
		}

		record DoubleQuoted(Span openQuoteSpan, Span closeQuoteSpan, List<DoubleQuotedPart> parts) implements WordPart {
		}

		record CommandSubstitution(ParsedCommand command) implements WordPart {
		}
	}

	public sealed interface DoubleQuotedPart {
		record QuotedLiteral(String value, Span span) implements DoubleQuotedPart {
		}

		record CommandSubstitution(ParsedCommand command) implements DoubleQuotedPart {
		}
	}

	private final String input;
	private int pos;
	/** Nesting depth of $(...), where ) ends a word and a list. */
	private int depth;
	/** Where parsing goes on after the next newline, past the bodies of here documents. */
	private int resumeAfterHereDocs = -1;

	private CommandParser(String input) {
		this.input = input;
	}

	/**
	 * At depth 0 only the end of input ends the list, so the whole string is parsed or a
	 * ParseException is thrown. An empty or blank input gives an empty list.
	 */
	public static ParsedCommand parseCommand(String input) {
		return new CommandParser(input).parseList();
	}

	private ParseException error(String message) {
		return new ParseException(new ParseError(pos, message));
	}

	private boolean at(String s) {
		return input.startsWith(s, pos);
	}

	private boolean atEnd() {
		// A ')' counts as the end only inside $(...); at depth 0 it is ordinary word text.
		return pos >= input.length() || (depth > 0 && input.charAt(pos) == ')');
	}

	private void skipBlanks() {
		while (pos < input.length() && (input.charAt(pos) == ' ' || input.charAt(pos) == '\t')) {
			++pos;
		}
	}

	private void consumeNewline() {
		++pos;
		// For "cat <<EOF\nhi\nEOF\nls" the newline at the end of the first line jumps to the start
		// of "ls", so the body is not parsed as commands.
		if (resumeAfterHereDocs >= 0) {
			pos = resumeAfterHereDocs;
			resumeAfterHereDocs = -1;
		}
	}

	private void skipBlanksAndNewlines() {
		for (skipBlanks(); pos < input.length() && input.charAt(pos) == '\n'; skipBlanks()) {
			consumeNewline();
		}
	}

	private ParsedCommand parseList() {
		List<ListElement> list = new ArrayList<>();
		skipBlanksAndNewlines();
		while (!atEnd()) {
			list.add(new ListElement(parseAndOr()));
			skipBlanks();
			if (atEnd()) {
				break;
			}
			if (input.charAt(pos) == ';') {
				++pos;
			} else if (input.charAt(pos) == '\n') {
				consumeNewline();
			} else {
				// After an and-or list only ';', a newline or the end may follow; a lone '&', as
				// in "a & b", lands here.
				throw error("unexpected '" + input.charAt(pos) + "'");
			}
			// Skipping here lets a trailing ';' or blank lines end the input without adding an
			// empty element.
			skipBlanksAndNewlines();
		}
		return new ParsedCommand(list);
	}

	private AndOr parseAndOr() {
		Pipeline first = parsePipeline();
		List<AndOrElement> elements = new ArrayList<>();
		for (skipBlanks(); at("&&") || at("||"); skipBlanks()) {
			AndOrOperator op = at("&&") ? AndOrOperator.AND : AndOrOperator.OR;
			pos += 2;
			skipBlanksAndNewlines();
			elements.add(new AndOrElement(op, parsePipeline()));
		}
		return new AndOr(first, elements);
	}

	private Pipeline parsePipeline() {
		List<Command> commands = new ArrayList<>();
		commands.add(parseSimpleCommand());
		// The second test keeps "||" from being read as a pipe followed by an empty command.
		for (skipBlanks(); at("|") && !at("||"); skipBlanks()) {
			++pos;
			skipBlanksAndNewlines();
			commands.add(parseSimpleCommand());
		}
		return new Pipeline(commands);
	}

	private boolean atWordEnd() {
		if (atEnd()) {
			return true;
		}
		char c = input.charAt(pos);
		// Quotes, '$' and '(' are word text here, so parseWord decides how they are read.
		return c == ' ' || c == '\t' || c == '\n' || c == ';' || c == '&' || c == '|' || c == '<' || c == '>';
	}

	private Command parseSimpleCommand() {
		List<AssignmentWord> assignments = new ArrayList<>();
		List<Word> otherWords = new ArrayList<>();
		List<Redirection> redirections = new ArrayList<>();
		Word mainWord = null;
		Span mainWordSpan = null;
		// '<' and '>' end a word but start a redirection, hence the extra tests. A digit run such
		// as "2>" is tried as a redirection before it is tried as a word.
		for (skipBlanks(); !atWordEnd() || at("<") || at(">"); skipBlanks()) {
			if (parseRedirection(redirections)) {
				continue;
			}
			int start = pos;
			// NAME=value only counts as an assignment before the command name; after it, "x=1" is
			// an ordinary argument.
			int nameEnd = mainWord == null ? assignmentNameEnd() : -1;
			if (nameEnd > 0) {
				pos = nameEnd + 1;
				assignments.add(new AssignmentWord(input.substring(start, nameEnd), parseWord()));
			} else if (mainWord == null) {
				mainWord = parseWord();
				mainWordSpan = new Span(start, pos);
			} else {
				otherWords.add(parseWord());
			}
		}
		if (mainWord == null) {
			// Reached by input such as "X=1" alone, "a | | b" or "> f" with no command name.
			throw error(pos < input.length() ? "expected a command before '" + input.charAt(pos) + "'" : "expected a command");
		}
		return new Command.Simple(assignments, mainWord, mainWordSpan, otherWords, redirections);
	}

	/**
	 * The index of the = of NAME=value at the current position, or -1.
	 */
	private int assignmentNameEnd() {
		// The name may start with a letter (Character.isLetter also accepts letters beyond ASCII)
		// or '_', and digits may follow. "A1=x" gives 2, while "1A=x" and "=x" give -1.
		int i = pos;
		while (i < input.length() && (Character.isLetter(input.charAt(i)) || input.charAt(i) == '_'
				|| (i > pos && Character.isDigit(input.charAt(i))))) {
			++i;
		}
		return i > pos && i < input.length() && input.charAt(i) == '=' ? i : -1;
	}

	private boolean parseRedirection(List<Redirection> redirections) {
		int start = pos;
		while (pos < input.length() && Character.isDigit(input.charAt(pos))) {
			++pos;
		}
		// Without '<' or '>' after the digits the position is restored, so "123abc" is still read
		// as a word.
		if (!at("<") && !at(">")) {
			pos = start;
			return false;
		}
		Integer fd = null;
		try {
			// Digits beyond the int range, such as "99999999999>f", make valueOf fail.
			fd = pos > start ? Integer.valueOf(input.substring(start, pos)) : null;
		} catch (NumberFormatException e) {
			pos = start;
			throw error("file descriptor number too large");
		}
		RedirectionKind kind;
		// Longer operators are tested first, so "<<" is not read as '<', and ">&" or ">>" is not
		// read as '>'.
		if (at("<<")) {
			pos += 2;
			kind = parseHereDocument();
		} else if (at(">&")) {
			pos += 2;
			kind = new RedirectionKind.Duplicate(parseRedirectionWord());
		} else {
			FileMode mode = at(">>") ? FileMode.APPEND : at(">") ? FileMode.WRITE : FileMode.READ;
			pos += mode == FileMode.APPEND ? 2 : 1;
			kind = new RedirectionKind.File(mode, parseRedirectionWord());
		}
		redirections.add(new Redirection(fd, kind));
		return true;
	}

	private Word parseRedirectionWord() {
		skipBlanks();
		// Catches "echo >" and "echo > | x", where no file word follows.
		if (atWordEnd()) {
			throw error("expected a word after the redirection");
		}
		return parseWord();
	}

	/**
	 * The body starts after the end of the current line (or after the body of an earlier here
	 * document of that line) and ends with a line that holds only the delimiter.
	 */
	private RedirectionKind parseHereDocument() {
		Word word = parseRedirectionWord();
		StringBuilder delimiter = new StringBuilder();
		// Quoting only joins text here: 'E'"OF" and EOF both give the delimiter EOF.
		for (WordPart part : word.parts()) {
			if (part instanceof WordPart.Literal lit) {
				delimiter.append(lit.value());
			} else if (part instanceof WordPart.DoubleQuoted dq && dq.parts().stream().allMatch(p -> p instanceof DoubleQuotedPart.QuotedLiteral)) {
				dq.parts().forEach(p -> delimiter.append(((DoubleQuotedPart.QuotedLiteral) p).value()));
			} else {
				throw error("here document delimiter must not hold a command substitution");
			}
		}
		// A second here document on the same line starts where the first body ended. Otherwise the
		// body starts after the next newline, and indexOf's -1 plus one gives 0 when there is
		// none.
		int bodyStart = resumeAfterHereDocs >= 0 ? resumeAfterHereDocs : input.indexOf('\n', pos) + 1;
		if (bodyStart <= 0) {
			throw error("here document delimited by '" + delimiter + "' has no body");
		}
		StringBuilder content = new StringBuilder();
		for (int lineStart = bodyStart;;) {
			if (lineStart >= input.length()) {
				throw error("here document delimited by '" + delimiter + "' is not terminated");
			}
			int lineEnd = input.indexOf('\n', lineStart);
			// The last line may lack a newline and still close the body.
			String line = input.substring(lineStart, lineEnd < 0 ? input.length() : lineEnd);
			lineStart = lineEnd < 0 ? input.length() : lineEnd + 1;
			// The line must equal the delimiter exactly; leading blanks make it body text.
			if (line.equals(delimiter.toString())) {
				resumeAfterHereDocs = lineStart;
				break;
			}
			// Every body line, the last one included, gets a newline, and no $(...) inside it is
			// expanded.
			content.append(line).append('\n');
		}
		return new RedirectionKind.HereDocument(delimiter.toString(), content.toString());
	}

	private Word parseWord() {
		List<WordPart> parts = new ArrayList<>();
		StringBuilder literal = null;
		// Adjacent plain, single-quoted and escaped text joins into one Literal: a'b c'\d gives
		// "ab cd". A double quote or $( closes the current Literal first.
		while (!atWordEnd()) {
			char c = input.charAt(pos);
			if (c == '"' || at("$(")) {
				if (literal != null) {
					parts.add(new WordPart.Literal(literal.toString()));
				}
				literal = null;
				parts.add(c == '"' ? parseDoubleQuoted() : new WordPart.CommandSubstitution(parseSubstitution()));
				continue;
			}
			if (literal == null) {
				literal = new StringBuilder();
			}
			if (c == '\'') {
				// Backslashes inside single quotes are kept as they stand, and the quoted text may
				// span newlines.
				int close = input.indexOf('\'', pos + 1);
				if (close < 0) {
					throw error("unterminated single quote");
				}
				literal.append(input, pos + 1, close);
				pos = close + 1;
			} else if (c == '\\' && pos + 1 < input.length()) {
				// A backslash before a newline joins the lines and yields nothing.
				if (input.charAt(pos + 1) != '\n') {
					literal.append(input.charAt(pos + 1));
				}
				pos += 2;
			} else {
				literal.append(c);
				++pos;
			}
		}
		if (literal != null) {
			parts.add(new WordPart.Literal(literal.toString()));
		}
		return new Word(parts);
	}

	private ParsedCommand parseSubstitution() {
		pos += 2;
		// Raising depth makes the ')' that closes this substitution end its words and list,
		// leaving pos on that ')' or at the end of input.
		++depth;
		ParsedCommand command = parseList();
		--depth;
		if (pos >= input.length()) {
			throw error("unterminated $(");
		}
		++pos;
		return command;
	}

	private WordPart parseDoubleQuoted() {
		Span open = new Span(pos, pos + 1);
		++pos;
		List<DoubleQuotedPart> parts = new ArrayList<>();
		StringBuilder literal = new StringBuilder();
		// literalStart marks where the raw text of the current run begins, so its Span covers the
		// escapes as written while value holds them unescaped.
		int literalStart = pos;
		while (true) {
			if (pos >= input.length()) {
				throw error("unterminated double quote");
			}
			char c = input.charAt(pos);
			if (c == '"' || at("$(")) {
				if (pos > literalStart) {
					parts.add(new DoubleQuotedPart.QuotedLiteral(literal.toString(), new Span(literalStart, pos)));
				}
				literal.setLength(0);
				if (c == '"') {
					break;
				}
				parts.add(new DoubleQuotedPart.CommandSubstitution(parseSubstitution()));
				literalStart = pos;
			} else if (c == '\\' && pos + 1 < input.length() && "$`\"\\\n".indexOf(input.charAt(pos + 1)) >= 0) {
				if (input.charAt(pos + 1) != '\n') {
					literal.append(input.charAt(pos + 1));
				}
				pos += 2;
			} else {
				literal.append(c);
				++pos;
			}
		}
		Span close = new Span(pos, pos + 1);
		++pos;
		return new WordPart.DoubleQuoted(open, close, parts);
	}
}
