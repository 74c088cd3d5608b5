// Stand-in for the host platform's API: entry point that hands out DataSet builders (the key only names the caller).
package kd.bos.algo;

public final class Algo {
	private Algo() {
	}

	public static Algo create(String key) {
		return new Algo();
	}

	public DataSetBuilder createDataSetBuilder(RowMeta meta) {
		return new DataSetBuilder(meta);
	}
}
