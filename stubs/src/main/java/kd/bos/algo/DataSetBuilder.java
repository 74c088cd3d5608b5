// Stand-in for the host platform's API: collects rows for a given RowMeta and builds a DataSet of them.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
	private final RowMeta meta;
	private final List<Object[]> rows = new ArrayList<>();

	DataSetBuilder(RowMeta meta) {
		this.meta = meta;
	}

	/** Adds a row: one value per field, in field order. */
	public DataSetBuilder append(Object[] values) {
		if (values.length != meta.getFieldCount()) {
			throw new IllegalArgumentException("row has " + values.length + " values, meta has " + meta.getFieldCount() + " fields");
		}
		rows.add(values.clone());
		return this;
	}

	public DataSet build() {
		return new ListDataSet(meta, rows);
	}
}
