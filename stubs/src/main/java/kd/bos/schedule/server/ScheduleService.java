// Stand-in for the host platform: jobs read from entity sch_job (field taskclassname).
package kd.bos.schedule.server;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.standin.EntityStore;

public class ScheduleService {
	private static final ScheduleService INSTANCE = new ScheduleService();

	public static ScheduleService getInstance() {
		return INSTANCE;
	}

	public ObjectFactory getObjectFactory() {
		return new ObjectFactory();
	}

	public static class ObjectFactory {
		public JobDao getJobDao() {
			return new JobDao();
		}
	}

	public static class JobDao {
		public JobInfo get(String id) {
			DynamicObject job = EntityStore.load("sch_job", id);
			if (job == null) {
				return null;
			}
			JobInfo info = new JobInfo();
			info.setId(job.getString("id"));
			info.setTaskClassname(job.getString("taskclassname"));
			return info;
		}
	}
}
