// Stand-in for the host platform: a query condition, evaluated in memory against entity rows.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Values;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[]{"AND", filter});
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[]{"OR", filter});
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[]{this};
	}

	/** True when the row meets this condition, then the joined ones in the order they were joined. */
	public boolean match(DynamicObject row) {
		boolean res = test(row);
		for (Object[] nest : nests) {
			res = "AND".equals(nest[0]) ? res && ((QFilter) nest[1]).match(row) : res || ((QFilter) nest[1]).match(row);
		}
		return res;
	}

	private boolean test(DynamicObject row) {
		List<Object> found = new ArrayList<>();
		collect(row, property, found);
		if (found.isEmpty()) {
			found.add(null);
		}
		for (Object v : found) {
			if (compare(v)) {
				return true;
			}
		}
		return false;
	}

	/** Values at the path; a reference gives its pk, a path through an entry gives one per entry row. */
	private static void collect(Object cur, String path, List<Object> out) {
		if (cur instanceof DynamicObjectCollection) {
			for (DynamicObject row : (DynamicObjectCollection) cur) {
				collect(row, path, out);
			}
			return;
		}
		if (!(cur instanceof DynamicObject)) {
			return;
		}
		DynamicObject o = (DynamicObject) cur;
		int dot = path.indexOf('.');
		if (dot < 0 || o.getValues().containsKey(path)) {
			Object v = o.get(path);
			if (!(v instanceof DynamicObjectCollection)) {
				out.add(Values.plain(v));
			}
			return;
		}
		Object head = o.get(path.substring(0, dot));
		if (head instanceof DynamicObject || head instanceof DynamicObjectCollection) {
			collect(head, path.substring(dot + 1), out);
		} else if ("id".equals(path.substring(dot + 1))) {
			out.add(o.get(path));
		}
	}

	private boolean compare(Object v) {
		String op = cp == null ? "=" : cp.trim().toLowerCase();
		switch (op) {
			case "=":
				return Values.eq(v, value);
			case "!=":
				return !Values.eq(v, value);
			case "in":
				return in(v);
			case "like":
				return v != null && like(v.toString());
			case "ftlike":
				return v != null && value != null && v.toString().toLowerCase().contains(value.toString().toLowerCase());
			case ">":
				return v != null && Values.compare(v, value) > 0;
			case ">=":
				return v != null && Values.compare(v, value) >= 0;
			case "<":
				return v != null && Values.compare(v, value) < 0;
			case "<=":
				return v != null && Values.compare(v, value) <= 0;
			default:
				// Operators the platform's QFilter accepts, such as "not in" or "is null", throw
				// here instead of filtering.
				throw new IllegalArgumentException("QFilter operator not supported: " + cp);
		}
	}

	private boolean in(Object v) {
		for (Object item : Values.items(value)) {
			if (Values.eq(v, item)) {
				return true;
			}
		}
		return false;
	}

	private boolean like(String text) {
		String[] parts = String.valueOf(value).split("%", -1);
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
	}

	@Override
	public String toString() {
		Object v = value instanceof String ? "'" + value + "'"
				: value != null && value.getClass().isArray() ? Values.items(value) : value;
		StringBuilder sb = new StringBuilder(property + " " + cp + " " + v);
		for (Object[] nest : nests) {
			sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
		}
		return nests.isEmpty() ? sb.toString() : "(" + sb + ")";
	}
}
