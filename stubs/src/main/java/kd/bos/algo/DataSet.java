// Stand-in for the host platform: a query result read row by row.
package kd.bos.algo;

import java.util.*;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
	private final List<Row> rows;
	private int pos;

	public DataSet(List<Row> rows) {
		this.rows = rows;
	}

	@Override
	public boolean hasNext() {
		return pos < rows.size();
	}

	@Override
	public Row next() {
		return rows.get(pos++);
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	public int count(String field, boolean distinct) {
		Set<Object> seen = new HashSet<>();
		int n = 0;
		for (Row row : rows) {
			Object v = row.get(field);
			if (v != null && (!distinct || seen.add(v))) {
				n++;
			}
		}
		return n;
	}

	/**
	 * close does nothing in this stub, whereas the platform's DataSet frees the query's resources.
	 */
	@Override
	public void close() {
	}
}
