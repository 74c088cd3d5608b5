// Stand-in for the host platform's API: the one DataSet implementation, over an in-memory list of value arrays read once through a cursor.
package kd.bos.algo;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class ListDataSet implements DataSet {
	private final RowMeta meta;
	private final List<Object[]> rows;
	private int pos;

	/** Each array holds one row's values in the order of meta's fields. */
	public ListDataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = new ArrayList<>(rows);
	}

	@Override
	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public boolean hasNext() {
		return pos < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new ArrayRow(meta, rows.get(pos++));
	}

	@Override
	public DataSet copy() {
		return new ListDataSet(meta, rows.subList(pos, rows.size()));
	}

	@Override
	public DataSet distinct() {
		Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
		int[] all = new int[meta.getFieldCount()];
		Arrays.setAll(all, i -> i);
		for (Object[] r : drain(this)) {
			seen.putIfAbsent(key(r, all, true), r);
		}
		return new ListDataSet(meta, new ArrayList<>(seen.values()));
	}

	@Override
	public JoinDataSet join(DataSet other) {
		return new JoinDataSet(this, other);
	}

	@Override
	public void close() {
		pos = rows.size();
	}

	/** Reads every unread row of ds as a value array. */
	static List<Object[]> drain(DataSet ds) {
		int n = ds.getRowMeta().getFieldCount();
		List<Object[]> out = new ArrayList<>();
		while (ds.hasNext()) {
			Row r = ds.next();
			Object[] v = new Object[n];
			for (int i = 0; i < n; i++) {
				v[i] = r.get(i);
			}
			out.add(v);
		}
		return out;
	}

	/** The values at idx, numbers compared by value and dates by instant; null when a value is null and nulls do not match. */
	static List<Object> key(Object[] values, int[] idx, boolean nullsMatch) {
		List<Object> k = new ArrayList<>(idx.length);
		for (int i : idx) {
			Object v = values[i];
			if (v == null && !nullsMatch) {
				return null;
			}
			if (v instanceof Double || v instanceof Float) {
				v = BigDecimal.valueOf(((Number) v).doubleValue()).stripTrailingZeros();
			} else if (v instanceof Number) {
				v = new BigDecimal(v.toString()).stripTrailingZeros();
			} else if (v instanceof Date) {
				v = Instant.ofEpochMilli(((Date) v).getTime());
			} else if (v instanceof Character) {
				v = v.toString();
			}
			k.add(v);
		}
		return k;
	}

	private static final class ArrayRow implements Row {
		private final RowMeta meta;
		private final Object[] values;

		ArrayRow(RowMeta meta, Object[] values) {
			this.meta = meta;
			this.values = values;
		}

		@Override
		public Object get(int index) {
			return values[index];
		}

		@Override
		public Object get(String field) {
			return values[meta.getFieldIndex(field)];
		}

		@Override
		public String toString() {
			return Arrays.toString(values);
		}
	}
}
