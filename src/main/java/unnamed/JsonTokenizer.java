package unnamed;

/**
 * Reads JSON text for JsonObject and JsonArray, one character at a time.
 */
public final class JsonTokenizer {

	private String source;
	/**
	 * The position of the next character. It runs past the end when the end is read, so back()
	 * always undoes the last next().
	 */
	private int index = 0;

	public JsonTokenizer(String s) {
		source = s;
	}

	/**
	 * Un-reads the last character, so the next read returns it again.
	 */
	public void back() {
		if (index > 0) {
			index--;
		}
	}

	/**
	 * The next character, or 0 at the end of the text.
	 */
	public char next() {
		char c = index < source.length() ? source.charAt(index) : 0;
		index++;
		return c;
	}

	/**
	 * The next character that is not white space, or 0 at the end of the text.
	 */
	public char nextClean() {
		for (;;) {
			char c = next();
			if (c == 0 || c > ' ') {
				return c;
			}
		}
	}

	/**
	 * The text up to the closing quote, with its escapes resolved. The opening quote has already
	 * been read.
	 */
	public String nextString(char quote) throws CodedException {
		StringBuffer sb = new StringBuffer();
		for (;;) {
			char c = next();
			if (c == quote) {
				return sb.toString();
			}
			if (c == 0 || c == '\n' || c == '\r') {
				throw syntaxError("Unterminated string");
			}
			if (c == '\\') {
				c = next();
				switch (c) {
					case 'b':
						sb.append('\b');
						break;
					case 't':
						sb.append('\t');
						break;
					case 'n':
						sb.append('\n');
						break;
					case 'f':
						sb.append('\f');
						break;
					case 'r':
						sb.append('\r');
						break;
					case 'u':
						if (index + 4 > source.length()) {
							throw syntaxError("Bad \\u escape");
						}
						try {
							sb.append((char) Integer.parseInt(source.substring(index, index + 4), 16));
						} catch (NumberFormatException e) {
							throw syntaxError("Bad \\u escape");
						}
						index += 4;
						break;
					case '"':
					case '\\':
					case '/':
						sb.append(c);
						break;
					default:
						throw syntaxError("Illegal escape");
				}
			} else {
				sb.append(c);
			}
		}
	}

	/**
	 * The next value: a String, a JsonObject, a JsonArray, Boolean.TRUE or FALSE, an Integer, a
	 * Long or a Double, or null for JSON null.
	 */
	public Object nextValue() throws CodedException {
		char c = nextClean();
		if (c == '"') {
			return nextString(c);
		}
		if (c == '{') {
			back();
			return new JsonObject(this);
		}
		if (c == '[') {
			back();
			return new JsonArray(this);
		}
		// A bare word runs up to the next delimiter or white space.
		StringBuffer sb = new StringBuffer();
		while (c > ' ' && ",:]}[{;\"".indexOf(c) < 0) {
			sb.append(c);
			c = next();
		}
		back();
		String word = sb.toString();
		if (word.equals("true")) {
			return Boolean.TRUE;
		} else if (word.equals("false")) {
			return Boolean.FALSE;
		} else if (word.equals("null")) {
			return null;
		}
		try {
			if (word.indexOf('.') >= 0 || word.indexOf('e') >= 0 || word.indexOf('E') >= 0) {
				return Double.valueOf(word);
			}
			long number = Long.parseLong(word);
			if (number == (int) number) {
				return new Integer((int) number);
			}
			return new Long(number);
		} catch (NumberFormatException e) {
			throw syntaxError(word.length() == 0 ? "Missing value" : "Bad value " + word);
		}
	}

	public CodedException syntaxError(String message) {
		return new CodedException(message + " at character " + index, index);
	}
}
