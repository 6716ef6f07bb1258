// Stand-in for the host platform: a scheduled job (a task class to run).
package kd.bos.schedule.api;

public class JobInfo {
	private String id;
	private String scheduleId;
	private String taskClassname;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String getTaskClassname() {
		return taskClassname;
	}

	public void setTaskClassname(String taskClassname) {
		this.taskClassname = taskClassname;
	}
}
