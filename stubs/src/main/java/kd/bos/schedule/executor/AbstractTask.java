// Stand-in for the host platform: base class of scheduled tasks.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
	public abstract void execute(RequestContext context, Map<String, Object> params) throws KDException;
}
