/*
 * Status codes, stored as strings, for a run and its sub-tasks: not started, running, failed and
 * succeeded.
 */
package kd.scm.common.helper.datahandle;

public enum TaskStatusEnum {

	TASK_NOSTART("1"), TASK_DOING("2"), TASK_FAIL("3"), TASK_SUCCESS("4");

	private final String value;

	TaskStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
