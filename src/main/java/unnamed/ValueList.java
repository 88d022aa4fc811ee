package unnamed;

import java.util.Vector;

/**
 * The values of a JsonArray, in order. Null stands for an empty slot or a JSON null.
 */
public final class ValueList {

	private Vector items = new Vector();

	public int count = 0;

	public void add(Object value) {
		items.addElement(value);
		count++;
	}

	public Object get(int index) {
		return items.elementAt(index);
	}
}
