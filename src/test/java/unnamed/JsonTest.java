package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonTest {

	@Test
	public void parsesNestedObjectsArraysAndEscapes() throws Exception {
		JsonObject json = new JsonObject(" {\"a\": {\"b\": [1, \"x\", true, null, 2.5, {\"c\": 3000000000}], \"n\": -12},"
				+ " \"s\": \"q\\\"\\\\\\/\\n\\u0041\"} ");
		JsonObject a = (JsonObject) json.get("a");
		assertEquals("[1,\"x\",true,null,2.5,{\"c\":3000000000}]", a.get("b").toString());
		assertEquals(new Integer(-12), a.get("n"));
		assertEquals("q\"\\/\nA", json.get("s"));
		assertEquals(null, json.get("missing"));
		// JsonArray's own rules: an empty slot is null, a trailing separator adds nothing.
		assertEquals("[null,1]", new JsonArray(new JsonTokenizer("[,1]")).toString());
		assertEquals("[1]", new JsonArray(new JsonTokenizer("[1;]")).toString());
	}

	@Test
	public void printsJsonThatParsesBack() throws Exception {
		JsonObject json = new JsonObject();
		json.put("k", "a\"b\\c\n\t\u0001/");
		assertEquals("{\"k\":\"a\\\"b\\\\c\\n\\t\\u0001/\"}", json.toString());
		json.put("n", 5);
		json.put("o", new JsonObject("{}"));
		JsonObject back = new JsonObject(json.toString());
		assertEquals("a\"b\\c\n\t\u0001/", back.get("k"));
		assertEquals(new Integer(5), back.get("n"));
		assertEquals("{}", back.get("o").toString());
	}

	@Test
	public void badTextGivesCodedException() {
		String[] bad = { "", "[1]", "{\"a\" 1}", "{\"a\":1", "{\"a\":1 \"b\":2}", "{a:1}", "{\"a\":\"x}",
				"{\"a\":\"\\q\"}", "{\"a\":\"\\u12\"}", "{\"a\":}", "{\"a\":tru}", "{\"a\":[1 2]}" };
		for (int i = 0; i < bad.length; i++) {
			try {
				new JsonObject(bad[i]);
				fail("parsed " + bad[i]);
			} catch (CodedException expected) {
			}
		}
	}
}
