/*
 * Runs a configured chain of data-handling actions for one source bill and records progress and
 * failures on a result record of type pbd_schandleresult. doPurDataHandle starts a fresh run,
 * while retryPurDataHandle and skipPurDataHandle rebuild the context from JSON saved on a result
 * record and resume it. All three entry points go through handleTask, which takes a mutex on the
 * source bill id, then innerDoTask instantiates each action class by reflection and runs it in
 * order. After each action the remaining-actions map and progress are saved as JSON, so a later
 * retry starts from the first unfinished action. Status changes are also written back to a field
 * on the source bill.
 */
package kd.scm.pbd.service.datahandle;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.datahandle.IPurDataHandleAction;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;
import kd.scm.common.helper.datahandle.PurDataHandleContext;
import kd.scm.common.helper.datahandle.PurDataHandleResult;
import kd.scm.common.helper.datahandle.PurDataHandleResultManager;
import kd.scm.common.helper.datahandle.TaskStatusEnum;
import kd.scm.common.helper.datahandle.utils.TimeUtils;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;

public class PurDataHandleEngine {

	private static final Log log = LogFactory.getLog(PurDataHandleEngine.class);
	/**
	 * Assigned only by doPurDataHandle; the retry and skip paths build local instances and pass
	 * them down as parameters instead.
	 */
	private PurDataHandleContext context;
	private PurDataHandleResultManager resultManager;

	public void doPurDataHandle(PurDataHandleArgs purDataHandleArgs) {
		String message = ResManager.loadKDString("任务开始,参数:", "PurDataHandleEngine_0", "scm-pbd-business");
		log.info("PurDataHandleEngine.doPurDataHandle:" + message + purDataHandleArgs);
		//任务执行上下文初始化
		this.context = new PurDataHandleContext();
		context.setInputArgs(purDataHandleArgs);
		
		Long taskConfigId = purDataHandleArgs.getTaskConfigId();
		context.setTaskConfigId(taskConfigId);
		DynamicObject config = BusinessDataServiceHelper.loadSingle(taskConfigId, "pbd_srmdatasetting");
		// Checked before any lock is taken or result is written, so a missing configuration fails
		// the call outright instead of being recorded as a failed task.
		if (config == null) {
			throw new KDBizException(
					ResManager.loadKDString("配置未找到，请检查。", "PurDataHandleEngine_1", "scm-pbd-business"));
		}
		
		context.setTaskConfig(config);
		this.resultManager = new PurDataHandleResultManager();
		handleTask(context, resultManager);
		log.info("PurDataHandleEngine.doPurDataHandle:执行结束");
	}

	/**
	 * Any exception thrown here, including one from an action, goes up to handleTask, which
	 * records it as a failure. The action that failed is never removed from the pending map, so it
	 * stays first in the persisted map.
	 */
	private void innerDoTask(PurDataHandleContext context, DynamicObject config,
			PurDataHandleResultManager resultManager) throws Exception {
		LinkedHashMap<Long, String> actionsMap = new LinkedHashMap<>(16);
		LinkedHashMap<Long, Long> actionsPercentMap = new LinkedHashMap<>(16);
		// An empty pending map means either a fresh run or a saved context with nothing pending;
		// in both cases the full list is read from the configuration and copied into the context
		// so saveContext can persist what is left.
		if (CollectionUtils.isEmpty(context.getActionsToBeRunMap())) { // 所有的都要执行
			actionsMap = getActions(config, context, actionsPercentMap);
			context.getActionsToBeRunMap().putAll(actionsMap);
			context.getActionsPercentMap().putAll(actionsPercentMap);
		} else { // 部分执行
			boolean skip = context.isSkip();
			if (skip) {
				// 忽略失败节点，继续后续节点
				LinkedHashMap<Long, String> actionsToBeRunMap = context.getActionsToBeRunMap();
				Set<Map.Entry<Long, String>> entries = actionsToBeRunMap.entrySet();
				Iterator<Map.Entry<Long, String>> iterator = entries.iterator();
				// The first pending entry is the action that failed last time, because successful
				// actions are removed as they finish; dropping it here is what skips the failed
				// node. The percent map is trimmed the same way to keep both maps keyed alike.
				Map.Entry<Long, String> next = iterator.next();
				actionsToBeRunMap.remove(next.getKey());
				actionsMap.putAll(actionsToBeRunMap);
				
				LinkedHashMap<Long, Long> percentMap = context.getActionsPercentMap();
				Set<Map.Entry<Long, Long>> percentEntries = percentMap.entrySet();
				Iterator<Map.Entry<Long, Long>> percentIterator = percentEntries.iterator();
				Map.Entry<Long, Long> nextPercent = percentIterator.next();
				percentMap.remove(nextPercent.getKey());
				actionsPercentMap.putAll(percentMap);
			} else {
				actionsMap.putAll(context.getActionsToBeRunMap());
				actionsPercentMap.putAll(context.getActionsPercentMap());
			}
		}
		// Skipping the last failed sub-task leaves nothing to run, and the task then finishes.
		if (CollectionUtils.isEmpty(actionsMap) && !context.isSkip())
			throw new KDException(
					new ErrorCode("PurDataHandleEngine init faild",
							ResManager.loadKDString("数据处理引擎失败。", "PurDataHandleEngine_3", "scm-pbd-business")));

		// The source bill is marked as in progress before the first action runs, and handleTask or
		// the failure path later overwrites this with success or fail.
		updateSourceBillResultStatus(context, TaskStatusEnum.TASK_DOING.getValue());
		int step = 1;
		for (Map.Entry<Long, String> entry : actionsMap.entrySet()) {
			String className = entry.getValue();
			Long percent = actionsPercentMap.get(entry.getKey());
			// A new action instance is built for every step, and each one receives the shared
			// context and result manager, so actions can see state left by earlier ones.
			IPurDataHandleAction action = getClass(className);
			context.setCurSubTaskStartTime(TimeServiceHelper.now());
			context.setCurSubTaskId(entry.getKey());
			action.setSubTaskId(entry.getKey());
			action.setContext(context);
			action.setResultManager(resultManager);
			action.execute();
			// Removing the key only after execute returns keeps a failed action pending; the
			// progress is then set to this action's configured percent, not a running sum, before
			// the state is persisted.
			context.getActionsToBeRunMap().remove(entry.getKey());
			context.setProgress(percent);
			saveContext(context);
			log.info("QWBLOG SAVE CONTEXT SUCCESS. step:" + step++);
		}
	}

	/**
	 * Loads the source bill by the id and entity key in the input arguments and writes the status
	 * into the field whose name also comes from the arguments. The id string must parse as a Long.
	 */
	private void updateSourceBillResultStatus(PurDataHandleContext context, String status) {
		PurDataHandleArgs inputArgs = context.getInputArgs();
		String sourceBillkey = inputArgs.getSourceBillkey();
		String sourceBillId = inputArgs.getSourceBillId();
		String sourceBillResultFiled = inputArgs.getSourceBillResultFiled();
		DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceBillId), sourceBillkey);
		sourceBill.set(sourceBillResultFiled, status);
		SaveServiceHelper.save(new DynamicObject[] { sourceBill });
	}

	/**
	 * Resumes from the saved context with skip off, so the failed action is run again first,
	 * followed by the rest that are still pending.
	 */
	public void retryPurDataHandle(Long dataHandleResultId) {
		log.info("PurDataHandleEngine.retryPurDataHandle开始");
		
		DynamicObject dataHandleResult = BusinessDataServiceHelper.loadSingle(dataHandleResultId,
				"pbd_schandleresult", "id,context");
		String contextStr = dataHandleResult.getString("context");
		log.info("重试获取上下文: " + contextStr);
		// The result record's context field is a JSON copy written by saveContext or by the
		// failure handler; a blank one yields an empty context.
		PurDataHandleContext context = deSerializeConetext(contextStr);
		context.setRetry(true);
		context.setSkip(false);
		PurDataHandleResultManager resultManager = new PurDataHandleResultManager();
		resultManager.create(context);
		handleTask(context, resultManager);
		log.info("PurDataHandleEngine.retryPurDataHandle:重试结束");
	}
	
	/**
	 * Same as retryPurDataHandle except skip is on, so innerDoTask drops the first pending action
	 * (the one that failed) and continues with the rest.
	 */
	public void skipPurDataHandle(Long dataHandleResultId) {
		log.info("PurDataHandleEngine.retryPurDataHandle开始");
		
		DynamicObject dataHandleResult = BusinessDataServiceHelper.loadSingle(dataHandleResultId,
				"pbd_schandleresult", "id,context");
		String contextStr = dataHandleResult.getString("context");
		log.info("重试获取上下文: " + contextStr);
		PurDataHandleContext context = deSerializeConetext(contextStr);
		context.setRetry(true);
		context.setSkip(true);
		PurDataHandleResultManager resultManager = new PurDataHandleResultManager();
		resultManager.create(context);
		handleTask(context, resultManager);
		log.info("PurDataHandleEngine.retryPurDataHandle:重试结束");
	}

	/**
	 * The lock is keyed on the source bill id, so two runs for the same bill cannot overlap. If
	 * the lock cannot be taken, the method returns without running or recording anything.
	 */
	private void handleTask(PurDataHandleContext context, PurDataHandleResultManager resultManager) {
		StringBuilder errMsg = new StringBuilder();
		StringBuilder lockBillId = new StringBuilder(context.getInputArgs().getSourceBillId());
		if (MutexHelper.require("pbd_schandleresult", lockBillId, "do", errMsg))
			try {
				// Only fresh runs check earlier results; retry and skip runs go straight to the
				// actions.
				if (!context.isRetry()) {
					String sourceBillId = context.getInputArgs().getSourceBillId();
					String sourceBillType = context.getInputArgs().getSourceBillType();
					if (existSourceBillResult(sourceBillId)) { // 已经存在了老的result
						// Returns early when the newest result for this bill has the same source
						// bill type or a blank one. Either early return still passes through
						// finally, so the lock is released.
						boolean inProgress = isInProgress(sourceBillId, sourceBillType);
						if (inProgress)
							return;

						boolean unCompleted = isUnCompleted(sourceBillId);
						// The latest result has a status other than success, or a blank one, so a new
						// run is not started over it.
						if (unCompleted)
							return;
					}

					PurDataHandleResult result = resultManager.getPurDataHandleResult();
					result.loadOrCreateResult(context);
				}
				// Reaching the next lines means every pending action finished, so the result is
				// set to 100 percent and success, and the source bill is set to success.
				innerDoTask(context, context.getTaskConfig(), resultManager);
				resultManager.getPurDataHandleResult()
						.upatePurDataHandleResult(100, TaskStatusEnum.TASK_SUCCESS.getValue());
				updateSourceBillResultStatus(context, TaskStatusEnum.TASK_SUCCESS.getValue());
			} catch (Throwable e) {
				log.info("注册资料审批流程捕获到异常： " + e);
				writeErroToPurDataHandleResult(context.getInputArgs().getHandleDataResultId(), e, context);
			} finally {
				MutexHelper.release("pbd_schandleresult", "do", lockBillId.toString());
			}
	}

	private boolean existSourceBillResult(String sourceBillId) {
		return QueryServiceHelper.exists("pbd_schandleresult",
				new QFilter[] { new QFilter("sourcebillid", "=", sourceBillId) });
	}

	/**
	 * Relies on existSourceBillResult having been true, so the query returns at least one row. It
	 * reads only the newest row by creation time. For example, with a stored type equal to the
	 * current one it returns true; with a different stored type it returns false.
	 */
	private boolean isInProgress(String sourceBillId, String curSourceBillType) {
		DynamicObjectCollection result = QueryServiceHelper.query("pbd_schandleresult", "sourcebilltype",
				new QFilter[] { new QFilter("sourcebillid", "=", sourceBillId) }, "createtime desc", 1);
		String sourceBillType = result.get(0).getString("sourcebilltype");
		if (StringUtils.isNotBlank(sourceBillType))
			return curSourceBillType.equals(sourceBillType);
		log.info("PBD_HANDLERESULT sourceBillType is null");
		return true;
	}

	/**
	 * Also reads only the newest result for the bill; a blank status counts as uncompleted, like
	 * any non-success value.
	 */
	private boolean isUnCompleted(String sourceBillId) {
		DynamicObjectCollection result = QueryServiceHelper.query("pbd_schandleresult", "status",
				new QFilter[] { new QFilter("sourcebillid", "=", sourceBillId) }, "createtime desc", 1);
		String status = result.get(0).getString("status");
		if (StringUtils.isNotBlank(status)) {
			// Only the success status counts as completed.
			return !status.equals(TaskStatusEnum.TASK_SUCCESS.getValue());
		}
		log.info("PBD_HANDLERESULT status is null");
		return true;
	}

	/**
	 * Orders the configuration rows by subsort ascending and keeps only rows marked valid with a
	 * non-blank class name. For example, rows with subsort 2 (task 10) and 1 (task 11) give the
	 * order 11, then 10. If two rows share a task id, the first one after sorting wins in both
	 * maps because of putIfAbsent.
	 */
	private LinkedHashMap<Long, String> getActions(DynamicObject configObj, PurDataHandleContext context,
			LinkedHashMap<Long, Long> actionsPercentMap) {
		LinkedHashMap<Long, String> actions = new LinkedHashMap<>(16);
		if (null != configObj) {
			DynamicObjectCollection col = configObj.getDynamicObjectCollection("entryentity");
			col.sort(new Comparator<DynamicObject>() {
				public int compare(DynamicObject o1, DynamicObject o2) {
					return o1.getInt("subsort") - o2.getInt("subsort");
				}
			});
			for (DynamicObject entry : col) {
				String className = entry.getString("task.classname");
				if (!StringUtils.isBlank(className) && entry.getBoolean("valid")) {
					actions.putIfAbsent(entry.getLong("task.id"), className);
					actionsPercentMap.putIfAbsent(entry.getLong("task.id"), entry.getLong("percent"));
				}
			}
		}
		return actions;
	}

	/**
	 * The class must implement IPurDataHandleAction and have a public no-argument constructor; any
	 * failure is wrapped in a KDException that carries the class name.
	 */
	private IPurDataHandleAction getClass(String className) throws InterruptedException {
		try {
			Class<?> clazz = Class.forName(className);
			return (IPurDataHandleAction) clazz.newInstance();
		} catch (Exception e) {
			log.error("Action NewInstance Fail: " + e.getMessage() + e.getStackTrace());
			String message = ResManager.loadKDString("数据处理引擎执行器失败：", "PurDataHandleEngine_4", "scm-pbd-business");
			throw new KDException(
					new ErrorCode("Action NewInstance error", message + className + e.getMessage()));
		}
	}

	/**
	 * Loads the result record only if it has an entry row for the current sub-task; otherwise
	 * nothing is saved for this step.
	 */
	public void saveContext(PurDataHandleContext context) throws InterruptedException {
		Long resultId = context.getInputArgs().getHandleDataResultId();
		QFilter filter = new QFilter("id", "=", resultId);
		filter.and("entryentity.subtask.id", "=", context.getCurSubTaskId());
		DynamicObject[] resultDyos = BusinessDataServiceHelper.load("pbd_schandleresult",
				"id,billno,context,progress,status,entryentity.substarttime,entryentity.subtime,entryentity.substatus,entryentity.detail,sourcebillid,sourcebilltype",
				new QFilter[] { filter }, "starttime desc", 1);
		if (resultDyos == null || resultDyos.length == 0)
			return;
		DynamicObject resultDyo = resultDyos[0];
		context.updatePreProgress();
		// A separate copy with only the resumable fields is serialized because serializeContext
		// clears the task config and sub-task fields of whatever context it receives, which the
		// live context still needs for the remaining actions.
		PurDataHandleContext copyContext = new PurDataHandleContext();
		copyContext.setActionsToBeRunMap(context.getActionsToBeRunMap());
		copyContext.setIgnoreException(context.isIgnoreException());
		copyContext.setInputArgs(context.getInputArgs());
		copyContext.setTaskConfigId(context.getTaskConfigId());
		copyContext.setPreProgress(context.getPreProgress());
		resultDyo.set("context", serializeContext(copyContext));
		resultDyo.set("progress", context.getProgress());
		DynamicObjectCollection entry = resultDyo.getDynamicObjectCollection("entryentity");
		// Marks the first row whose status is neither success nor "5" as success and stores the
		// elapsed milliseconds since the current sub-task started. This assumes rows run in order,
		// so the first unfinished row is the one that just ran.
		for (DynamicObject entryRow : entry) {
			String substatus = entryRow.getString("substatus");
			if (!substatus.equals(TaskStatusEnum.TASK_SUCCESS.getValue()) && !substatus.equals("5")) {
				entryRow.set("subtime",
						TimeServiceHelper.now().getTime() - context.getCurSubTaskStartTime().getTime());
				entryRow.set("substatus", TaskStatusEnum.TASK_SUCCESS.getValue());
				entryRow.set("detail", "");
				break;
			}
		}
		SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[] { resultDyo });
	}

	/**
	 * Writes the failure onto the result record: status fail, progress 100, the elapsed time and
	 * the full context, so skip or retry can resume from it.
	 */
	private void writeErroToPurDataHandleResult(Long purDataHandleResult, Throwable ex, PurDataHandleContext context) {
		log.info("异常写回入参： purDataHandleResult:" + purDataHandleResult + "、ex: " + ex + "、context: " + context);
		if (StringUtils.isBlank(purDataHandleResult))
			return;
		if (ex == null)
			return;
		String message = ex.getMessage();
		String errInfo = ExceptionUtil.wrapExceptionErrorInfo(ex);
		QFilter filter = new QFilter("id", "=", purDataHandleResult);
		DynamicObject[] resultDyos = BusinessDataServiceHelper.load("pbd_schandleresult",
				"id,progress,time,starttime,status,context,sourcebillid,sourcebilltype,entryentity.subtask,entryentity.substarttime,entryentity.subtime,entryentity.substatus,entryentity.detail,entryentity.errinfo",
				new QFilter[] { filter }, "starttime desc");
		if (resultDyos == null || resultDyos.length == 0) {
			log.info("结果单查询为空: " + resultDyos);
			return;
		}

		DynamicObject resultDyo = resultDyos[0];
		resultDyo.set("progress", 100);
		resultDyo.set("time", TimeUtils.getSecond(resultDyo.getDate("starttime"), TimeServiceHelper.now()));
		resultDyo.set("status", TaskStatusEnum.TASK_FAIL.getValue());
		resultDyo.set("context", serializeContext(context));
		resultDyo.set("sourcebillid", context.getInputArgs().getSourceBillId());
		resultDyo.set("sourcebilltype", context.getInputArgs().getSourceBillType());
		DynamicObjectCollection entrys = resultDyo.getDynamicObjectCollection("entryentity");
		DynamicObject doingEntry = null;
		// The first row that is doing or failed is chosen and the loop stops there; otherwise the
		// first not-started row is kept. For example, statuses success, not-started, doing pick
		// the third row, and success, not-started, not-started pick the second.
		for (DynamicObject entry : entrys) {
			String status = entry.getString("substatus");
			if (TaskStatusEnum.TASK_DOING.getValue().equals(status)
					|| TaskStatusEnum.TASK_FAIL.getValue().equals(status)) {
				doingEntry = entry;
				break;
			}
			if (doingEntry == null && TaskStatusEnum.TASK_NOSTART.getValue().equals(entry.getString("substatus")))
				doingEntry = entry;
		}

		// If no row qualifies, the error goes on the last row, so the message is not lost.
		if (doingEntry == null && !entrys.isEmpty())
			doingEntry = entrys.get(entrys.size() - 1);

		log.info("执行任务详细堆栈： " + errInfo);
		// Both texts are cut to their first 2000 characters before being stored.
		if (StringUtils.isNotBlank(errInfo) && errInfo.length() > 2000) {
			log.info("errInfo长度：" + errInfo.length());
			errInfo = errInfo.substring(0, 2000);
		}
		if (StringUtils.isNotBlank(message) && message.length() > 2000) {
			log.info("message长度：" + message.length());
			message = message.substring(0, 2000);
		}

		if (doingEntry != null) {
			log.info("执行反写错误记录开始");
			// A row that never recorded a duration gets the current start time and a duration of
			// 1, so the failed row shows a time.
			if (doingEntry.getInt("subtime") == 0) {
				doingEntry.set("substarttime", TimeServiceHelper.now());
				doingEntry.set("subtime", "1");
			}
			doingEntry.set("substatus", TaskStatusEnum.TASK_FAIL.getValue());
			doingEntry.set("errinfo", errInfo);
			doingEntry.set("detail", message);
		}
		SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[] { resultDyo });

		// The source bill status is updated last, after the result record is saved.
		updateSourceBillResultStatus(context, TaskStatusEnum.TASK_FAIL.getValue());
	}

	/**
	 * Clears the task config, the sub-task config map and the current sub-task id and start time
	 * on the context it receives before converting it to JSON.
	 */
	private String serializeContext(PurDataHandleContext context) {
		context.setTaskConfig(null);
		context.getSubTaskMapConfig().clear();
		context.setCurSubTaskId(null);
		context.setCurSubTaskStartTime(null);
		return SerializationUtils.toJsonString(context);
	}

	/**
	 * The task config is reloaded by its saved id because serializeContext clears it before the
	 * JSON is written.
	 */
	private PurDataHandleContext deSerializeConetext(String contextStr) {
		if (StringUtils.isBlank(contextStr))
			return new PurDataHandleContext();
		PurDataHandleContext context = SerializationUtils.fromJsonString(contextStr, PurDataHandleContext.class);
		DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(context.getTaskConfigId(), "pbd_srmdatasetting");
		context.setTaskConfig(taskConfig);
		return context;
	}
}
