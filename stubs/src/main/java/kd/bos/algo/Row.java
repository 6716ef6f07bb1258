// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;


import kd.bos.standin.Values;

public class Row {
	private final Map<String, Object> values;

	public Row(Map<String, Object> values) {
		this.values = values;
	}

	public Object get(String field) {
		return values.get(field);
	}

	public String getString(String field) {
		Object v = values.get(field);
		return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}

	public Long getLong(String field) {
		return values.get(field) == null ? null : Values.toLong(values.get(field));
	}

	public Integer getInteger(String field) {
		return values.get(field) == null ? null : (int) Values.toLong(values.get(field));
	}

	public Boolean getBoolean(String field) {
		return values.get(field) == null ? null : Values.bool(values.get(field));
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
