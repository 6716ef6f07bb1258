// Stand-in for the host platform: loose value conversion and comparison shared by the stand-in.
package kd.bos.standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.*;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
	private Values() {
	}

	/** A reference's value as compared or selected: its pk; a LocaleString's text. */
	public static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v;
	}

	public static boolean blankPk(Object v) {
		return v == null || v instanceof String && ((String) v).trim().isEmpty()
				|| v instanceof Number && ((Number) v).doubleValue() == 0;
	}

	/** Whole numbers become Long, so pks read from JSON compare and print alike. */
	public static Object normPk(Object v) {
		if (v instanceof Integer || v instanceof Short || v instanceof Byte || v instanceof BigInteger) {
			return ((Number) v).longValue();
		}
		return v;
	}

	public static long toLong(Object v) {
		v = plain(v);
		if (v == null) {
			return 0L;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		String s = v.toString().trim();
		return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
	}

	public static boolean bool(Object v) {
		v = plain(v);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		String s = v == null ? "" : v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	private static BigDecimal num(Object v) {
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		try {
			return v instanceof String ? new BigDecimal(((String) v).trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean blank(Object v) {
		return v == null || v instanceof String && ((String) v).trim().isEmpty()
				|| v instanceof Number && ((Number) v).doubleValue() == 0 || Boolean.FALSE.equals(v);
	}

	/** Loose order: nulls first; booleans, dates and numbers (also numeric text against a number) by value. */
	public static int compare(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(bool(a), bool(b));
		}
		if (a instanceof Date || b instanceof Date) {
			try {
				return TypeUtils.castToDate(a).compareTo(TypeUtils.castToDate(b));
			} catch (RuntimeException e) {
				return a.toString().compareTo(b.toString());
			}
		}
		BigDecimal na = num(a);
		BigDecimal nb = num(b);
		if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
			return na.compareTo(nb);
		}
		return a.toString().compareTo(b.toString());
	}

	/** Loose equality; a missing value equals an empty text, zero or false (the stored defaults). */
	public static boolean eq(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return blank(a) && blank(b);
		}
		return compare(a, b) == 0;
	}

	/** A collection, an array or a single value as a list. */
	public static List<Object> items(Object v) {
		List<Object> res = new ArrayList<>();
		if (v instanceof Collection) {
			res.addAll((Collection<?>) v);
		} else if (v != null && v.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(v); i++) {
				res.add(Array.get(v, i));
			}
		} else {
			res.add(v);
		}
		return res;
	}

	/** A value as printed: objects as maps (references as pks), dates as text. */
	public static Object printable(Object v) {
		if (v instanceof DynamicObject) {
			Map<String, Object> res = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ((DynamicObject) v).getValues().entrySet()) {
				res.put(e.getKey(), e.getValue() instanceof DynamicObject ? plain(e.getValue()) : printable(e.getValue()));
			}
			return res;
		}
		if (v instanceof Map) {
			Map<Object, Object> res = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				res.put(e.getKey(), printable(e.getValue()));
			}
			return res;
		}
		if (v instanceof Collection || v != null && v.getClass().isArray() && !(v instanceof byte[])) {
			List<Object> res = new ArrayList<>();
			for (Object o : items(v)) {
				res.add(printable(o));
			}
			return res;
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v;
	}
}
