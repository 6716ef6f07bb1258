/*
 * Owns one PurDataHandleResult and, through create, binds it to a run's context. When the
 * context's skip flag is set, create also marks one failed sub-task row of the stored result as
 * passed over.
 */
package kd.scm.common.helper.datahandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurDataHandleResultManager {

	private final PurDataHandleResult purDataHandleResult = new PurDataHandleResult();

	public void create(PurDataHandleContext context) {
		purDataHandleResult.setContext(context);
		// Without skip, only the context binding happens and no record is loaded.
		if (!context.isSkip())
			return;
		// the failed row is passed over: status 5
		DynamicObject result = BusinessDataServiceHelper
				.loadSingle(context.getInputArgs().getHandleDataResultId(), "pbd_schandleresult");
		for (DynamicObject entry : result.getDynamicObjectCollection("entryentity")) {
			// The break limits the change to the first failed row in entry order; with no failed
			// row the record is saved unchanged.
			if (TaskStatusEnum.TASK_FAIL.getValue().equals(entry.getString("substatus"))) {
				entry.set("substatus", "5");
				break;
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { result });
	}

	public PurDataHandleResult getPurDataHandleResult() {
		return purDataHandleResult;
	}
}
