// Stand-in for the host platform's API: a named column of a DataSet; the declared type is not kept, as rows hold their values as read.
package kd.bos.algo;

public class Field {
	private final String name;

	public Field(String name, DataType dataType) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
