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
		if (start < 0 || end > text.length() || start > end)
			throw new IndexOutOfBoundsException("Range [" + start + "," + end + ") of text with length " + text.length());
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
		if (index < 0 || index >= length())
			throw new IndexOutOfBoundsException(index);
		return text.charAt(start + index);
	}

	@Override
	public CharSequence subSequence(int from, int to) {
		if (from < 0 || to > length() || from > to)
			throw new IndexOutOfBoundsException("Range [" + from + "," + to + ") of length " + length());
		return new StringParseInput(text, start + from, start + to);
	}

	@Override
	public String toString() {
		return text.substring(start, end);
	}
}
