/*
 * Whole seconds between two dates, truncated toward zero; negative when end precedes start.
 */
package kd.scm.common.helper.datahandle.utils;

import java.util.Date;

public class TimeUtils {

	public static long getSecond(Date start, Date end) {
		return (end.getTime() - start.getTime()) / 1000L;
	}
}
