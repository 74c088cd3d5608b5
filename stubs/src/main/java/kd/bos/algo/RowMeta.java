// Stand-in for the host platform's API: the ordered fields of a DataSet; names are found without regard to case.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields.clone();
	}

	public int getFieldCount() {
		return fields.length;
	}

	public Field getField(int index) {
		return fields[index];
	}

	public String[] getFieldNames() {
		return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
	}

	/** Index of the first field with this name, ignoring case; throws when there is none. */
	public int getFieldIndex(String name) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		throw new IllegalArgumentException("No field '" + name + "' in " + Arrays.toString(getFieldNames()));
	}

	@Override
	public String toString() {
		return Arrays.toString(fields);
	}
}
