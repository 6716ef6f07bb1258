// Stand-in for the host platform: runs a job's task at once and logs it in sch_tasklog_details
// (RUNNING while it runs, then COMPLETED or FAILED).
package kd.bos.schedule.executor;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.EntityStore;

public class JobClient {
	private static final Log log = LogFactory.getLog(JobClient.class);

	public static String dispatch(JobInfo jobInfo) {
		DynamicObject taskLog = BusinessDataServiceHelper.newDynamicObject("sch_tasklog_details");
		taskLog.set("job", jobInfo.getId());
		taskLog.set("status", "RUNNING");
		EntityStore.save(taskLog);
		try {
			AbstractTask task = (AbstractTask) TypesContainer.getOrRegister(jobInfo.getTaskClassname()).newInstance();
			task.execute(RequestContext.get(), new HashMap<>());
			taskLog.set("status", "COMPLETED");
		} catch (Exception e) {
			log.warn("job " + jobInfo.getId() + " failed", e);
			taskLog.set("status", "FAILED");
			taskLog.set("message", String.valueOf(e.getMessage()));
		}
		return String.valueOf(EntityStore.save(taskLog));
	}
}
