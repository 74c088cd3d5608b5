// Stand-in for the host platform's API: runs SQL through JDBC on the shared H2 connection, reading results into DataSets (routes are ignored).
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.stub.Store;

public final class DB {
	private DB() {
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, null);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sb) {
		return queryDataSet(algoKey, route, sb.getSql(), sb.getParams());
	}

	/** Reads the whole result; fields are named by the column labels. params may be null. */
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		Connection con = Store.connection();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				Field[] fields = new Field[md.getColumnCount()];
				for (int i = 0; i < fields.length; i++) {
					fields[i] = new Field(md.getColumnLabel(i + 1), DataType.AnyType);
				}
				List<Object[]> rows = new ArrayList<>();
				while (rs.next()) {
					Object[] v = new Object[fields.length];
					for (int i = 0; i < v.length; i++) {
						v[i] = rs.getObject(i + 1);
						if (v[i] instanceof Clob) {
							v[i] = ((Clob) v[i]).getSubString(1, (int) ((Clob) v[i]).length());
						}
					}
					rows.add(v);
				}
				return new ListDataSet(new RowMeta(fields), rows);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("SQL failed: " + sql + " -- " + e.getMessage(), e);
		}
	}

	/** Runs sql once per parameter array in one batch; returns the update counts. */
	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		if (params == null || params.isEmpty()) {
			return new int[0];
		}
		try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
			for (Object[] p : params) {
				bind(ps, p);
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw new IllegalStateException("SQL failed: " + sql + " -- " + e.getMessage(), e);
		}
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object v = params[i];
			if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
				v = new Timestamp(((Date) v).getTime());
			} else if (v instanceof Character) {
				v = v.toString();
			}
			ps.setObject(i + 1, v);
		}
	}
}
