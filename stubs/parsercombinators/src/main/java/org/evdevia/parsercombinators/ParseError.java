package org.evdevia.parsercombinators;

/**
 * Stand-in for the parser library's error: where parsing failed and what was expected there.
 */
public class ParseError {
	private final int position;
	private final String message;

	public ParseError(int position, String message) {
		this.position = position;
		this.message = message;
	}

	public String getCompositeMessage() {
		return "Parse error at position " + position + ": " + message;
	}
}
