/*
 * Loads the source bill named by the context's input args and throws a KDBizException when the
 * bill's faulttask equals this action's sub-task id; otherwise it does nothing. setSubTaskId and
 * setContext must be called before execute.
 */
package kd.scm.pbd.service.datahandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.datahandle.IPurDataHandleAction;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;
import kd.scm.common.helper.datahandle.PurDataHandleContext;
import kd.scm.common.helper.datahandle.PurDataHandleResultManager;

/** A sub-task for tests and runner trials: it fails while the source bill's "faulttask" names it. */
public class FaultAction implements IPurDataHandleAction {

	private Long subTaskId;
	private PurDataHandleContext context;

	public void setSubTaskId(Long subTaskId) {
		this.subTaskId = subTaskId;
	}

	public void setContext(PurDataHandleContext context) {
		this.context = context;
	}

	public void setResultManager(PurDataHandleResultManager resultManager) {
	}

	public void execute() {
		PurDataHandleArgs args = context.getInputArgs();
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(args.getSourceBillId()),
				args.getSourceBillkey());
		// Tests set faulttask to 0 to clear the fault, because 0 matches neither of their sub-task
		// ids, 101 and 102.
		if (bill.getLong("faulttask") == subTaskId)
			throw new KDBizException("fault in sub-task " + subTaskId);
	}
}
