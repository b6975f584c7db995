/*
 * Drives CommandParser.parseCommand on literal command lines and checks the tree it returns. That
 * tree is a list of and-or entries, each a first pipeline plus operator-joined pipelines, with
 * simple commands split into assignments, main word, other words and redirections. Spans are
 * checked as offsets into the whole input line, also inside command substitutions, and failures as
 * ParseException messages that begin with the position of the error.
 */
package org.evdevia.svc.runner.sshd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.evdevia.parsercombinators.ParseException;
import org.evdevia.svc.runner.sshd.CommandParser.AndOrOperator;
import org.evdevia.svc.runner.sshd.CommandParser.Command;
import org.evdevia.svc.runner.sshd.CommandParser.DoubleQuotedPart;
import org.evdevia.svc.runner.sshd.CommandParser.FileMode;
import org.evdevia.svc.runner.sshd.CommandParser.RedirectionKind;
import org.evdevia.svc.runner.sshd.CommandParser.Span;
import org.evdevia.svc.runner.sshd.CommandParser.Word;
import org.evdevia.svc.runner.sshd.CommandParser.WordPart;
import org.junit.jupiter.api.Test;

class CommandParserTest {

	/**
	 * Takes the first command of the first pipeline of the first list entry and casts it, so it
	 * throws ClassCastException for a line whose first command is not a simple command.
	 */
	private static Command.Simple first(String line) {
		return (Command.Simple) CommandParser.parseCommand(line).list().get(0).andOr().firstPipeline().commands().get(0);
	}

	@Test
	void listsAndOrsAndPipelines() {
		// A newline ends an entry like ';', while blank lines and the trailing ';' add none, so
		// this line gives three entries: "a | b c && d", "e || f" and "g".
		var list = CommandParser.parseCommand(" a | b c && d\n\ne || f; g ;").list();
		assertEquals(3, list.size());
		var andOr = list.get(0).andOr();
		assertEquals(2, andOr.firstPipeline().commands().size());
		assertEquals(List.of(AndOrOperator.AND), andOr.elements().stream().map(e -> e.operator()).toList());
		assertEquals(AndOrOperator.OR, list.get(1).andOr().elements().get(0).operator());
		assertEquals(List.of(), CommandParser.parseCommand("  \n ").list());
	}

	@Test
	void quotingAndSpansIntoTheWholeInput() {
		// The input reads X='a b' ls\ x 'y'\z "q\"$(b "c")r", 34 characters. Its spans are [start,
		// end) with the end exclusive.
		Command.Simple c = first("X='a b' ls\\ x 'y'\\z \"q\\\"$(b \"c\")r\"");
		assertEquals("X", c.assignments().get(0).name());
		assertEquals(new Word(List.of(new WordPart.Literal("a b"))), c.assignments().get(0).value());
		assertEquals(new Word(List.of(new WordPart.Literal("ls x"))), c.mainWord());
		// "ls\ x" runs from 8 to 13: the backslash counts in the span though the value holds only
		// the blank.
		assertEquals(new Span(8, 13), c.mainWordSpan());
		assertEquals(new Word(List.of(new WordPart.Literal("yz"))), c.otherWords().get(0));
		var dq = (WordPart.DoubleQuoted) c.otherWords().get(1).parts().get(0);
		assertEquals(new Span(20, 21), dq.openQuoteSpan());
		// The escaped quote makes the raw text three characters, 21 to 24, while the value q" has
		// two.
		assertEquals(new DoubleQuotedPart.QuotedLiteral("q\"", new Span(21, 24)), dq.parts().get(0));
		var sub = (DoubleQuotedPart.CommandSubstitution) dq.parts().get(1);
		var inner = (Command.Simple) sub.command().list().get(0).andOr().firstPipeline().commands().get(0);
		// The inner command b sits at 26 in the outer line, not at 2 inside the substitution text.
		assertEquals(new Span(26, 27), inner.mainWordSpan());
		var innerDq = (WordPart.DoubleQuoted) inner.otherWords().get(0).parts().get(0);
		assertEquals(new Span(29, 30), innerDq.parts().get(0) instanceof DoubleQuotedPart.QuotedLiteral l ? l.span() : null);
		assertEquals(new DoubleQuotedPart.QuotedLiteral("r", new Span(32, 33)), dq.parts().get(2));
		assertEquals(new Span(33, 34), dq.closeQuoteSpan());
	}

	@Test
	void redirectionsAndHereDocuments() {
		// Both here-document bodies follow the line in the order their operators appear, and the
		// quoted delimiter 'E2' is stored as E2.
		Command.Simple c = first("cat <in >out 2>>log 2>&1 <<EOF x <<'E2'\nl1\nEOF\nl2\nE2\necho");
		var kinds = c.redirections().stream().map(r -> r.kind()).toList();
		assertEquals(FileMode.READ, ((RedirectionKind.File) kinds.get(0)).mode());
		assertEquals(FileMode.WRITE, ((RedirectionKind.File) kinds.get(1)).mode());
		assertEquals(FileMode.APPEND, ((RedirectionKind.File) kinds.get(2)).mode());
		assertEquals(2, c.redirections().get(2).fd());
		assertEquals(new Word(List.of(new WordPart.Literal("1"))), ((RedirectionKind.Duplicate) kinds.get(3)).duplicatedFd());
		assertEquals(new RedirectionKind.HereDocument("EOF", "l1\n"), kinds.get(4));
		assertEquals(new RedirectionKind.HereDocument("E2", "l2\n"), kinds.get(5));
		// Redirection targets are not words, so x is the only other word.
		assertEquals(1, c.otherWords().size());
		// After the bodies the parser goes on, and echo becomes a second entry.
		assertEquals(2, CommandParser.parseCommand("cat <<EOF x <<'E2'\nl1\nEOF\nl2\nE2\necho").list().size());
	}

	@Test
	void errorsSayWhere() {
		// An unterminated double quote or substitution is reported at the end of input, an
		// unterminated single quote at the quote itself (5), and a second ';' or a lone '&' at
		// that character (2). A bare assignment fails at its end (3), and a file descriptor too
		// big for an int fails at its first digit (5).
		for (String[] bad : new String[][] { { "echo \"abc", "9" }, { "echo 'abc", "5" }, { "echo $(ls", "9" },
				{ "a && ", "5" }, { "| a", "0" }, { "a;;b", "2" }, { "a & b", "2" }, { "cat >", "5" },
				{ "cat <<EOF", "9" }, { "cat <<EOF\nx", "9" }, { "X=1", "3" }, { "echo 99999999999>f", "5" } }) {
			ParseException e = assertThrows(ParseException.class, () -> CommandParser.parseCommand(bad[0]), bad[0]);
			assertEquals(true, e.getError().getCompositeMessage().startsWith("Parse error at position " + bad[1] + ":"),
					bad[0] + " gives " + e.getError().getCompositeMessage());
		}
	}
}
