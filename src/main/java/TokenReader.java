/**
 * Splits a text into tokens at a delimiter, from the start to the end of the text.
 */
final class TokenReader {
	private String text;
	private int position = 0;
	// true once the whole text has been read
	boolean atEnd;

	TokenReader(String text) {
		this.text = text;
		atEnd = text.length() == 0;
	}

	// Returns the text up to the next delimiter or the end, "" for an empty token.
	String nextToken(char delimiter) {
		int end = text.indexOf(delimiter, position);
		if (end < 0) {
			end = text.length();
		}
		String token = text.substring(position, end);
		position = end + 1;
		atEnd = position >= text.length();
		return token;
	}
}
