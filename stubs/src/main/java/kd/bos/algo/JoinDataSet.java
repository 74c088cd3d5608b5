// Stand-in for the host platform's API: an inner join of two DataSets being set up; on() adds equal-field pairs, select() picks the columns, finish() runs it.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
	private final DataSet left;
	private final DataSet right;
	private final List<String[]> on = new ArrayList<>();
	private String[] leftFields;
	private String[] rightFields;

	JoinDataSet(DataSet left, DataSet right) {
		this.left = left;
		this.right = right;
	}

	/** Adds the condition left.leftField = right.rightField (null never matches). */
	public JoinDataSet on(String leftField, String rightField) {
		on.add(new String[] { leftField, rightField });
		return this;
	}

	/** Keeps only these left fields and no right field. */
	public JoinDataSet select(String[] leftFields) {
		return select(leftFields, new String[0]);
	}

	/** Keeps these left fields, then these right fields, under their source names. Without select, all fields of both. */
	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		this.leftFields = leftFields;
		this.rightFields = rightFields;
		return this;
	}

	/** Runs the join, consuming both sides: for each left row in order, one row per matching right row in order. */
	public DataSet finish() {
		if (on.isEmpty()) {
			throw new IllegalStateException("join without on()");
		}
		RowMeta lm = left.getRowMeta();
		RowMeta rm = right.getRowMeta();
		int[] lk = on.stream().mapToInt(p -> lm.getFieldIndex(p[0])).toArray();
		int[] rk = on.stream().mapToInt(p -> rm.getFieldIndex(p[1])).toArray();
		int[] ls = indexes(lm, leftFields);
		int[] rs = indexes(rm, rightFields);
		Field[] fields = new Field[ls.length + rs.length];
		for (int i = 0; i < ls.length; i++) {
			fields[i] = lm.getField(ls[i]);
		}
		for (int i = 0; i < rs.length; i++) {
			fields[ls.length + i] = rm.getField(rs[i]);
		}
		Map<List<Object>, List<Object[]>> byKey = new HashMap<>();
		for (Object[] r : ListDataSet.drain(right)) {
			List<Object> k = ListDataSet.key(r, rk, false);
			if (k != null) {
				byKey.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
			}
		}
		List<Object[]> out = new ArrayList<>();
		for (Object[] l : ListDataSet.drain(left)) {
			List<Object> k = ListDataSet.key(l, lk, false);
			for (Object[] r : k == null ? List.<Object[]>of() : byKey.getOrDefault(k, List.of())) {
				Object[] v = new Object[fields.length];
				for (int i = 0; i < ls.length; i++) {
					v[i] = l[ls[i]];
				}
				for (int i = 0; i < rs.length; i++) {
					v[ls.length + i] = r[rs[i]];
				}
				out.add(v);
			}
		}
		return new ListDataSet(new RowMeta(fields), out);
	}

	private static int[] indexes(RowMeta meta, String[] names) {
		if (names == null) {
			int[] all = new int[meta.getFieldCount()];
			Arrays.setAll(all, i -> i);
			return all;
		}
		int[] idx = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			idx[i] = meta.getFieldIndex(names[i]);
		}
		return idx;
	}
}
