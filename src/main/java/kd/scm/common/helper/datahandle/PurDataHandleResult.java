/*
 * Creates and updates the pbd_schandleresult record of one data-handling run. loadOrCreateResult
 * always builds a new record from the context's args and task configuration, saves it, and stores
 * its id back into the args. upatePurDataHandleResult then loads that record by this id and
 * rewrites progress, status and elapsed seconds. The context is set either by loadOrCreateResult
 * or by the package-private setContext, and the update needs one of them to have run first.
 */
package kd.scm.common.helper.datahandle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.datahandle.utils.TimeUtils;

public class PurDataHandleResult {

	private static final String ENTITY = "pbd_schandleresult";
	private PurDataHandleContext context;

	void setContext(PurDataHandleContext context) {
		this.context = context;
	}

	public void loadOrCreateResult(PurDataHandleContext context) {
		this.context = context;
		PurDataHandleArgs args = context.getInputArgs();
		Date now = TimeServiceHelper.now();
		DynamicObject result = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		// The bill number is DH followed by seventeen digits, year through millisecond, so two
		// results created in the same millisecond get the same number.
		result.set("billno", "DH" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(now));
		result.set("sourcebillid", args.getSourceBillId());
		result.set("sourcebilltype", args.getSourceBillType());
		// A new run starts as running at progress 0, with start and create time both set to the
		// same now.
		result.set("status", TaskStatusEnum.TASK_DOING.getValue());
		result.set("progress", 0);
		result.set("starttime", now);
		result.set("createtime", now);
		// one row per valid task, in the order the engine runs them (ascending subsort, a task once)
		List<DynamicObject> tasks = new ArrayList<>(
				context.getTaskConfig().getDynamicObjectCollection("entryentity"));
		tasks.sort(Comparator.comparingInt(task -> task.getInt("subsort")));
		DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
		Set<Long> taskIds = new HashSet<>();
		for (DynamicObject task : tasks) {
			// The checks skip rows without an action class, invalid rows and repeated task ids.
			// Because the set check runs last, an invalid row does not claim its id. For example,
			// an invalid row with id 7 at subsort 2 followed by a valid row with id 7 at subsort 5
			// still yields one entry.
			if (StringUtils.isBlank(task.getString("task.classname")) || !task.getBoolean("valid")
					|| !taskIds.add(task.getLong("task.id")))
				continue;
			DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
			entry.set("subtask_id", task.getLong("task.id"));
			entry.set("substatus", TaskStatusEnum.TASK_NOSTART.getValue());
			entries.add(entry);
		}
		SaveServiceHelper.save(new DynamicObject[] { result });
		// The id is read after the save, and later updates and the skip step load the record by
		// it.
		args.setHandleDataResultId(result.getLong("id"));
	}

	public void upatePurDataHandleResult(int progress, String status) {
		DynamicObject result = BusinessDataServiceHelper.loadSingle(context.getInputArgs().getHandleDataResultId(),
				ENTITY);
		result.set("progress", progress);
		result.set("status", status);
		// Whole seconds from the stored start time to now, truncated, so 2.9 s is stored as 2.
		result.set("time", TimeUtils.getSecond(result.getDate("starttime"), TimeServiceHelper.now()));
		SaveServiceHelper.save(new DynamicObject[] { result });
	}
}
