/*
 * Parses a bracketed list from a tokenizer into a ValueList and prints it back as comma-joined
 * text. An empty slot, as in [1,,2] or [,1], is stored as null.
 */
package unnamed;

public final class JsonArray {

    private ValueList values;

	public JsonArray() {
		values = new ValueList();
	}

	public JsonArray(JsonTokenizer x) throws CodedException {
		this();
		if (x.nextClean() != '[') {
			throw x.syntaxError("A JSONArray must start with '['");
		}
		if (x.nextClean() == ']') {
			return;
		}
		// back() un-reads the character already checked, so the loop reads it again as the start
		// of the element.
		for (;;) {
			x.back();
			if (x.nextClean() == ',') {
				x.back();
				values.add(null);
			} else {
				x.back();
				values.add(x.nextValue());
			}
			switch (x.nextClean()) {
				case ']':
					return;
				case ',':
				case ';':
					// A separator followed directly by ']' ends the list, so a trailing comma or
					// semicolon is accepted.
					if (x.nextClean() == ']') {
						return;
					}
					break;
				default:
					throw x.syntaxError("Expected a ',' or ']'");
			}
		}
	}
	
	private String join(String separator) {
		int len = this.size();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i += 1) {
			if (i > 0) { sb.append(separator); }
			sb.append(JsonValues.valueToString(this.values.get(i)));
		}
		return sb.toString();
	}

	private int size() {
		return this.values.count;
	}

    public String toString() {
        // Semicolons accepted as separators while parsing are written back as commas.
        return '[' + this.join(",") + ']';
    }
}
