// Stand-in for the host platform's API: one row of a DataSet, read by name (ignoring case), with string and long getters that convert;
// the stand-in itself reads values by field index.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
	Object get(int index);

	Object get(String field);

	default String getString(String field) {
		Object v = get(field);
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v == null ? null : v.toString();
	}

	default Long getLong(String field) {
		Object v = get(field);
		if (v == null || v instanceof Long) {
			return (Long) v;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s).longValue();
	}
}
