package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A JSON object: the upload request that Request carries, and the server's answer.
 */
public final class JsonObject {

	private Hashtable values;

	public JsonObject() {
		values = new Hashtable();
	}

	/**
	 * Parses JSON text; bad text gives CodedException.
	 */
	public JsonObject(String source) throws CodedException {
		this(new JsonTokenizer(source));
	}

	public JsonObject(JsonTokenizer x) throws CodedException {
		this();
		if (x.nextClean() != '{') {
			throw x.syntaxError("A JSONObject must start with '{'");
		}
		char c = x.nextClean();
		if (c == '}') {
			return;
		}
		for (;;) {
			if (c != '"') {
				throw x.syntaxError("Expected a quoted key");
			}
			String key = x.nextString(c);
			if (x.nextClean() != ':') {
				throw x.syntaxError("Expected a ':' after a key");
			}
			put(key, x.nextValue());
			c = x.nextClean();
			if (c == '}') {
				return;
			} else if (c != ',') {
				throw x.syntaxError("Expected a ',' or '}'");
			}
			c = x.nextClean();
		}
	}

	/**
	 * A null value removes the key.
	 */
	public void put(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public void put(String key, int value) {
		values.put(key, new Integer(value));
	}

	/**
	 * The value, or null where the key is missing.
	 */
	public Object get(String key) {
		return values.get(key);
	}

	/**
	 * The JSON text of the object, in no particular key order.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		Enumeration keys = values.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(JsonValues.valueToString(key));
			sb.append(':');
			sb.append(JsonValues.valueToString(values.get(key)));
		}
		sb.append('}');
		return sb.toString();
	}
}
