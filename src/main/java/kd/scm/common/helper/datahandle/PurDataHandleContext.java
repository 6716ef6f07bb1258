/*
 * Shared mutable state of one data-handling run, handed to each action and to the result classes.
 * Beside the input args it carries the task configuration, per-sub-task maps kept in insertion
 * order, the current sub-task with its start time, progress figures, and the retry, skip and
 * ignore-exception flags. The JSONField marks keep the DynamicObject-typed members out of fastjson
 * serialization and deserialization. A serialized context therefore holds only ids, maps of plain
 * values, dates, progress and flags.
 */
package kd.scm.common.helper.datahandle;

import java.util.Date;
import java.util.LinkedHashMap;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;

public class PurDataHandleContext {

	private PurDataHandleArgs inputArgs;
	private Long taskConfigId;
	/**
	 * Not serialized, because of the marks on its accessors, so after a JSON round trip only
	 * taskConfigId is left of the configuration.
	 */
	private DynamicObject taskConfig;
	// sub-task id -> action class name, in run order; a finished sub-task is removed
	private LinkedHashMap<Long, String> actionsToBeRunMap = new LinkedHashMap<>(16);
	// sub-task id -> progress reached when it finishes
	private LinkedHashMap<Long, Long> actionsPercentMap = new LinkedHashMap<>(16);
	/**
	 * Config row per sub-task id, excluded from JSON by its getter mark; there is no setter, so
	 * callers fill it through the returned map.
	 */
	private LinkedHashMap<Long, DynamicObject> subTaskMapConfig = new LinkedHashMap<>(16);
	private Long curSubTaskId;
	private Date curSubTaskStartTime;
	/**
	 * Boxed values, null until set; updatePreProgress copies progress into preProgress.
	 */
	private Long progress;
	private Long preProgress;
	/**
	 * When skip is set, PurDataHandleResultManager.create marks the first failed sub-task row of
	 * the stored result as passed over.
	 */
	private boolean retry;
	private boolean skip;
	private boolean ignoreException;

	public PurDataHandleArgs getInputArgs() {
		return inputArgs;
	}

	public void setInputArgs(PurDataHandleArgs inputArgs) {
		this.inputArgs = inputArgs;
	}

	public Long getTaskConfigId() {
		return taskConfigId;
	}

	public void setTaskConfigId(Long taskConfigId) {
		this.taskConfigId = taskConfigId;
	}

	@JSONField(serialize = false, deserialize = false)
	public DynamicObject getTaskConfig() {
		return taskConfig;
	}

	@JSONField(serialize = false, deserialize = false)
	public void setTaskConfig(DynamicObject taskConfig) {
		this.taskConfig = taskConfig;
	}

	public LinkedHashMap<Long, String> getActionsToBeRunMap() {
		return actionsToBeRunMap;
	}

	/**
	 * Replaces the default empty map; passing null leaves later callers of the getter with null.
	 */
	public void setActionsToBeRunMap(LinkedHashMap<Long, String> actionsToBeRunMap) {
		this.actionsToBeRunMap = actionsToBeRunMap;
	}

	public LinkedHashMap<Long, Long> getActionsPercentMap() {
		return actionsPercentMap;
	}

	public void setActionsPercentMap(LinkedHashMap<Long, Long> actionsPercentMap) {
		this.actionsPercentMap = actionsPercentMap;
	}

	@JSONField(serialize = false, deserialize = false)
	public LinkedHashMap<Long, DynamicObject> getSubTaskMapConfig() {
		return subTaskMapConfig;
	}

	public Long getCurSubTaskId() {
		return curSubTaskId;
	}

	public void setCurSubTaskId(Long curSubTaskId) {
		this.curSubTaskId = curSubTaskId;
	}

	public Date getCurSubTaskStartTime() {
		return curSubTaskStartTime;
	}

	public void setCurSubTaskStartTime(Date curSubTaskStartTime) {
		this.curSubTaskStartTime = curSubTaskStartTime;
	}

	public Long getProgress() {
		return progress;
	}

	public void setProgress(Long progress) {
		this.progress = progress;
	}

	public Long getPreProgress() {
		return preProgress;
	}

	public void setPreProgress(Long preProgress) {
		this.preProgress = preProgress;
	}

	/**
	 * If progress is still null, preProgress becomes null as well.
	 */
	public void updatePreProgress() {
		this.preProgress = progress;
	}

	public boolean isRetry() {
		return retry;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	public boolean isIgnoreException() {
		return ignoreException;
	}

	public void setIgnoreException(boolean ignoreException) {
		this.ignoreException = ignoreException;
	}
}
