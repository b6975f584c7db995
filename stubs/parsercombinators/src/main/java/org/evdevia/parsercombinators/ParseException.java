package org.evdevia.parsercombinators;

/**
 * Stand-in for the parser library's exception: unchecked, carrying its ParseError.
 */
public class ParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final transient ParseError error;

	public ParseException(ParseError error) {
		super(error.getCompositeMessage());
		this.error = error;
	}

	public ParseError getError() {
		return error;
	}
}
