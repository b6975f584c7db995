package org.evdevia.parsercombinators.string;

/**
 * Stand-in for the parser library's string input: the characters of text from start to end
 * (exclusive), without copying them.
 */
public class StringParseInput implements CharSequence {
	private final String text;
	private final int start;
	private final int end;

	public StringParseInput(String text, int start, int end) {
		this.text = text;
		this.start = start;
		this.end = end;
	}

	@Override
	public int length() {
		return end - start;
	}

	@Override
	public char charAt(int index) {
		return text.charAt(start + index);
	}

	@Override
	public CharSequence subSequence(int from, int to) {
		return new StringParseInput(text, start + from, start + to);
	}
}
