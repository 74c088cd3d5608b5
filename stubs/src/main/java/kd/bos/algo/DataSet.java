// Stand-in for the host platform's API: a set of rows read once through a single cursor (hasNext/next/iteration), with copy, distinct and inner join.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, AutoCloseable {
	RowMeta getRowMeta();

	boolean hasNext();

	/** The next unread row; throws NoSuchElementException when all are read. */
	Row next();

	/** A new DataSet of the unread rows; this one is not consumed. */
	DataSet copy();

	/** A new DataSet of the unread rows without repeats (first occurrence kept); consumes this one. */
	DataSet distinct();

	/** Starts an inner join of this DataSet (left) with other (right); finish() consumes both. */
	JoinDataSet join(DataSet other);

	/** Drops the unread rows. */
	@Override
	void close();

	/** Iterates the same cursor as hasNext/next, so rows read here are gone. */
	@Override
	default Iterator<Row> iterator() {
		return new Iterator<Row>() {
			public boolean hasNext() {
				return DataSet.this.hasNext();
			}

			public Row next() {
				return DataSet.this.next();
			}
		};
	}
}
