// Stand-in for the host platform's API: builds SQL text together with its ? parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	/** Appends sql as written and the values of its ? markers. */
	public SqlBuilder append(String sql, Object... params) {
		this.sql.append(sql);
		if (params != null) {
			Collections.addAll(this.params, params);
		}
		return this;
	}

	/** Appends " column IN (?,...) " with the values as parameters; " 1=0 " (matches nothing) for none. */
	public SqlBuilder appendIn(String column, Object[] values) {
		if (values == null || values.length == 0) {
			sql.append(" 1=0 ");
			return this;
		}
		sql.append(' ').append(column).append(" IN (");
		for (int i = 0; i < values.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(") ");
		Collections.addAll(params, values);
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}

	@Override
	public String toString() {
		return sql + " " + params;
	}
}
