/*
 * Turns a throwable into its full printed stack trace, causes included, as text; a null throwable
 * yields an empty string.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

	public static String getStackTrace(Throwable e) {
		if (e == null)
			return "";
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer, true));
		return writer.toString();
	}

	public static String wrapExceptionErrorInfo(Throwable e) {
		return getStackTrace(e);
	}
}
