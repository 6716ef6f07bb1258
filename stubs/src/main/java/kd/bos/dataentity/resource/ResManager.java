// Stand-in for the host platform: localized texts; returns the text it is given.
package kd.bos.dataentity.resource;

import kd.bos.exception.ErrorCode;

public class ResManager {
	/**
	 * Returns the given text, unlike the platform, which looks it up by key.
	 */
	public static String loadKDString(String text, String key, String project, Object... args) {
		return ErrorCode.format(text, args);
	}
}
