package unnamed;

public final class JsonValues {

	private JsonValues() {
	}

	/**
	 * The JSON text of a value: null gives "null", a String is quoted and escaped, and numbers,
	 * booleans, JsonObject and JsonArray give their own toString.
	 */
	public static String valueToString(Object value) {
		if (value == null) {
			return "null";
		}
		if (!(value instanceof String)) {
			return value.toString();
		}
		String s = (String) value;
		StringBuffer sb = new StringBuffer(s.length() + 2);
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"':
				case '\\':
					sb.append('\\').append(c);
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\f':
					sb.append("\\f");
					break;
				case '\r':
					sb.append("\\r");
					break;
				default:
					if (c < ' ') {
						// Other control characters as \\u followed by four hex digits.
						String hex = Integer.toHexString(c);
						sb.append("\\u");
						for (int k = hex.length(); k < 4; k++) {
							sb.append('0');
						}
						sb.append(hex);
					} else {
						sb.append(c);
					}
			}
		}
		sb.append('"');
		return sb.toString();
	}
}
