/*
 * Completion matcher that accepts every candidate unchanged and computes the prefix they share.
 * compile clears the previous result, matches records the list, and getCommonPrefix reads what
 * matches recorded, so it must follow a matches call.
 */
package org.evdevia.svc.runner.sshd;

import java.util.List;
import java.util.Map;

import org.jline.reader.Candidate;
import org.jline.reader.CompletingParsedLine;
import org.jline.reader.CompletionMatcher;
import org.jline.reader.LineReader;

/**
 * The completer has already picked the candidates and cut them to what is to be inserted, so they
 * are kept as they are.
 */
public class CommandCompletionMatcher implements CompletionMatcher {
	private List<Candidate> matches = List.of();

	@Override
	public void compile(Map<LineReader.Option, Boolean> options, boolean prefix, CompletingParsedLine line,
			boolean caseInsensitive, int errors, String originalGroupName) {
		matches = List.of();
	}

	@Override
	public List<Candidate> matches(List<Candidate> candidates) {
		matches = candidates;
		return candidates;
	}

	@Override
	public Candidate exactMatch() {
		return null;
	}

	@Override
	public String getCommonPrefix() {
		// Shrinks the prefix to the common start of each value: "status" then "start" gives "sta".
		// With no candidates the result is "".
		String prefix = null;
		for (Candidate c : matches) {
			String value = c.value();
			if (prefix == null) {
				prefix = value;
			} else {
				int i = 0;
				while (i < prefix.length() && i < value.length() && prefix.charAt(i) == value.charAt(i)) {
					++i;
				}
				prefix = prefix.substring(0, i);
			}
		}
		return prefix == null ? "" : prefix;
	}
}
