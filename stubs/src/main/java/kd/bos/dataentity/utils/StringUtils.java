// Stand-in for the host platform: string checks.
package kd.bos.dataentity.utils;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** Null, or a value whose text is only white space. */
	public static boolean isBlank(Object o) {
		return o == null || o.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object o) {
		return !isBlank(o);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
