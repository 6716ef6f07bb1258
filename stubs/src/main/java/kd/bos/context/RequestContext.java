// Stand-in for the host platform: the calling user's context, one for all threads.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
	private static final RequestContext CONTEXT = new RequestContext();
	private final String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

	public static RequestContext get() {
		return CONTEXT;
	}

	/**
	 * Always 1 here; the platform gives the current user's id.
	 */
	public long getCurrUserId() {
		return 1L;
	}

	public String getUserId() {
		return "1";
	}

	public String getTraceId() {
		return traceId;
	}
}
