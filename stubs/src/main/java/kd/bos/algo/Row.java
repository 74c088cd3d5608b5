// Stand-in for the host platform's API: one row of a DataSet, read by field index or by name (ignoring case), with typed getters that convert.
package kd.bos.algo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public interface Row {
	Object get(int index);

	Object get(String field);

	default String getString(String field) { return str(get(field)); }
	default String getString(int index) { return str(get(index)); }
	default Long getLong(String field) { return lng(get(field)); }
	default Long getLong(int index) { return lng(get(index)); }
	default BigDecimal getBigDecimal(String field) { return dec(get(field)); }
	default BigDecimal getBigDecimal(int index) { return dec(get(index)); }
	default Boolean getBoolean(String field) { return bool(get(field)); }
	default Boolean getBoolean(int index) { return bool(get(index)); }
	default Date getDate(String field) { return date(get(field)); }
	default Date getDate(int index) { return date(get(index)); }

	private static String str(Object v) {
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v == null ? null : v.toString();
	}

	private static BigDecimal dec(Object v) {
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Double || v instanceof Float) {
			return BigDecimal.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	private static Long lng(Object v) {
		if (v == null || v instanceof Long) {
			return (Long) v;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		BigDecimal d = dec(v);
		return d == null ? null : d.longValue();
	}

	private static Boolean bool(Object v) {
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return dec(v).signum() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	private static Date date(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof LocalDateTime) {
			return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
		}
		if (v instanceof LocalDate) {
			return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		throw new ClassCastException("Not a date: " + v.getClass().getName());
	}
}
