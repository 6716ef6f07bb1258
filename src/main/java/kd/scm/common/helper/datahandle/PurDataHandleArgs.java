/*
 * Holds the inputs of one data-handling run: the task configuration id, the source bill's key, id,
 * type and result field, and the id of the result record. PurDataHandleResult.loadOrCreateResult
 * fills handleDataResultId after it saves a new record. Later updates and the skip step load that
 * record by this id.
 */
package kd.scm.common.helper.datahandle;

public class PurDataHandleArgs {

	private Long taskConfigId;
	private String sourceBillkey;
	private String sourceBillId;
	private String sourceBillType;
	private String sourceBillResultFiled;
	/**
	 * Null until a result record has been saved, so the result update and the skip step need this
	 * set before they run.
	 */
	private Long handleDataResultId;

	public Long getTaskConfigId() {
		return taskConfigId;
	}

	public void setTaskConfigId(Long taskConfigId) {
		this.taskConfigId = taskConfigId;
	}

	public String getSourceBillkey() {
		return sourceBillkey;
	}

	public void setSourceBillkey(String sourceBillkey) {
		this.sourceBillkey = sourceBillkey;
	}

	public String getSourceBillId() {
		return sourceBillId;
	}

	public void setSourceBillId(String sourceBillId) {
		this.sourceBillId = sourceBillId;
	}

	public String getSourceBillType() {
		return sourceBillType;
	}

	public void setSourceBillType(String sourceBillType) {
		this.sourceBillType = sourceBillType;
	}

	public String getSourceBillResultFiled() {
		return sourceBillResultFiled;
	}

	public void setSourceBillResultFiled(String sourceBillResultFiled) {
		this.sourceBillResultFiled = sourceBillResultFiled;
	}

	public Long getHandleDataResultId() {
		return handleDataResultId;
	}

	public void setHandleDataResultId(Long handleDataResultId) {
		this.handleDataResultId = handleDataResultId;
	}

	@Override
	public String toString() {
		return "PurDataHandleArgs{taskConfigId=" + taskConfigId + ", sourceBillkey=" + sourceBillkey
				+ ", sourceBillId=" + sourceBillId + ", sourceBillType=" + sourceBillType
				+ ", sourceBillResultFiled=" + sourceBillResultFiled + ", handleDataResultId=" + handleDataResultId
				+ "}";
	}
}
