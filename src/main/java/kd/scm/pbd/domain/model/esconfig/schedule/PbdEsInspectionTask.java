/*
 * Periodic health check for the search indexes, run in a fixed order. First it dispatches a fixed
 * scheduled job unless the task log shows it completed or running. Next it disables and re-enables
 * every enabled event trigger. Then it probes every enabled index configuration with initmapping,
 * and finally records the run on the trigger named in params. When the probe's check fails, it
 * finds the index keys of configurations missing from the success list and widens them to every
 * configuration sharing those keys. It then deletes, re-initialises and resyncs that set. Errors
 * from the trigger reset and from single-config syncs are logged rather than rethrown.
 */
package kd.scm.pbd.domain.model.esconfig.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

/**
 * @Description 全文检索库状态巡检
 */
public class PbdEsInspectionTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PbdEsInspectionTask.class);
    private static final String PBD_DATA_SYNC_TRIGGER = "pbd_data_sync_trigger";

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        log.info("执行全文检索库巡检任务开始：" + params);
        // 升级任务未成功执行过且不在执行中时，派发升级任务
        upgradeES7();
        // 重置触发器
        resetDataSyncTrigger();

        // 检查全文索引
        checkEsConfig();

        // 更新定时器最新执行时间
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(params.get("trigger"), PBD_DATA_SYNC_TRIGGER);
        // Reached only if the steps above returned normally; upgradeES7 and the repair path in
        // checkEsConfig can throw, which skips recording this run.
        trigger.set("trigged_time", TimeServiceHelper.now());
        trigger.set("total_count", trigger.getInt("total_count") + 1);
        SaveServiceHelper.save(new DynamicObject[]{trigger});

        log.info("执行全文检索库巡检任务结束");
    }

    /**
     * 升级任务没有执行完成或执行中的记录时，派发升级任务
     */
    private void upgradeES7() {
        // Any log row for this job with status COMPLETED or RUNNING blocks dispatch, so the job is
        // re-dispatched on each inspection until one run completes, but never while a run is in
        // progress.
        QFilter qFilter = new QFilter("job.id", "=", "4CL+MS4WALDU").and("status", "in", new String[]{"COMPLETED", "RUNNING"});
        Boolean exists = QueryServiceHelper.exists("sch_tasklog_details", qFilter.toArray());
        if(!exists){
            String jobId = "4CL+MS4WALDU";
            // The job definition is loaded by its fixed id and bound to a fixed schedule id before
            // dispatch.
            JobInfo jobInfo = ScheduleService.getInstance().getObjectFactory().getJobDao().get(jobId);
            jobInfo.setScheduleId("4CL04BH7NQFU");
            JobClient.dispatch(jobInfo);
        }
    }

    /*
     * 重置触发器，避免因为监听失效导致无法更新数据
     */
    private void resetDataSyncTrigger() {

        // Only enabled event-type triggers are cycled; scheduled triggers are left alone.
        QFilter filter = new QFilter("enable", "=", "1").and("trigger_type", "=", "event");
        Map<Object, DynamicObject> triggerDynMap = BusinessDataServiceHelper.loadFromCache(PBD_DATA_SYNC_TRIGGER, new QFilter[]{filter});
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        // 非严格模式，校验失败返回校验失败记录信息
        option.setVariableValue("isStrict", String.valueOf(false));
        try {
            // Disable runs before enable on the same primary keys; an exception from either is
            // logged below and the inspection goes on.
            CommonUtil.check(OperationServiceHelper.executeOperate("disable", PBD_DATA_SYNC_TRIGGER, triggerDynMap.keySet().toArray(), option));
            CommonUtil.check(OperationServiceHelper.executeOperate("enable", PBD_DATA_SYNC_TRIGGER, triggerDynMap.keySet().toArray(), option));
        } catch (Exception e) {
            log.warn("resetDataSyncTrigger失败：" + e.getMessage(), e);
        }
    }

    private void checkEsConfig() {
        // Maps each enabled configuration id to its index key; several configurations can share
        // one key.
        Map<Object, String> id2indexKeyListMap = new HashMap<>();
        // 找到全部启用的索引配置
        try (DataSet configDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pbd_esconfig",
                "id,indexkey", new QFilter[]{new QFilter("enable", "=", "1")}, null)) {
            for (Row row : configDs) {
                id2indexKeyListMap.put(row.get("id"), row.getString("indexkey"));
            }
        }

        // 操作选项
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        // 非严格模式，校验失败返回校验失败记录信息
        option.setVariableValue("isStrict", String.valueOf(false));
        // Declared outside the try so the catch can tell the cases apart: null means
        // executeOperate itself threw, and then no repair is attempted.
        OperationResult initIndexOpResult = null;
        try {
            // step1 通过初始化命令检测全文检索索引
            initIndexOpResult = OperationServiceHelper.executeOperate("initmapping", "pbd_esconfig", id2indexKeyListMap.keySet().toArray(), option);
            // The repair path runs only when an exception arises after the result was assigned,
            // that is, from this check.
            CommonUtil.check(initIndexOpResult);
        } catch (Exception e) {
            if (initIndexOpResult != null) {
                // step2 根据返回值找到对应的identKey，即找到对应的索引，执行重建操作
                Map<String, List<Object>> indexKey2ConfigIdListMap = new HashMap<>(id2indexKeyListMap.size());
                Set<String> needReInitIndexKeySet = new HashSet<>();
                for (Map.Entry<Object, String> entry : id2indexKeyListMap.entrySet()) {
                    // Groups configuration ids by index key. With 1→"a", 2→"a", 3→"b" and only 2
                    // failing, the key set becomes {"a"} and ids 1 and 2 are rebuilt while 3 is
                    // untouched.
                    List<Object> configIdList = indexKey2ConfigIdListMap.getOrDefault(entry.getValue(), new ArrayList<>());
                    configIdList.add(entry.getKey());
                    indexKey2ConfigIdListMap.put(entry.getValue(), configIdList);
                    // 是否为异常索引
                    if (!initIndexOpResult.getSuccessPkIds().contains(entry.getKey())) {
                        needReInitIndexKeySet.add(entry.getValue());
                    }
                }
                // A shared index is rebuilt for all its configurations, so configurations that
                // passed still get deleted and resynced alongside a failing one.
                List<Object> needReInitIndexIdList = new ArrayList<>(id2indexKeyListMap.size());
                for (Map.Entry<String, List<Object>> entry : indexKey2ConfigIdListMap.entrySet()) {
                    if (needReInitIndexKeySet.contains(entry.getKey())) {
                        needReInitIndexIdList.addAll(entry.getValue());
                    }
                }
                log.info("发现异常索引标识：" + needReInitIndexKeySet);
                // step3 删除异常索引
                log.info("执行删除索引：" + needReInitIndexIdList);
                // Deleting first makes initmapping create each index from scratch; an exception
                // from this check or the next leaves the method and skips the sync loop.
                OperationResult delOpResult = OperationServiceHelper.executeOperate("delindex", "pbd_esconfig", needReInitIndexIdList.toArray(), option);
                CommonUtil.check(delOpResult);
                // step4 重新初始化索引
                log.info("执行索引初始化：" + needReInitIndexIdList);
                initIndexOpResult = OperationServiceHelper.executeOperate("initmapping", "pbd_esconfig", needReInitIndexIdList.toArray(), option);
                CommonUtil.check(initIndexOpResult);
                // step5 执行数据同步
                log.info("执行索引数据同步：" + needReInitIndexIdList);
                // Each rebuilt configuration is resynced separately, so one failure is logged with
                // its id and does not stop the others.
                for (Object configId : needReInitIndexIdList) {
                    // Converting through String gives a Long whatever numeric type the query
                    // returned for id.
                    EsConfig esConfig = new EsConfig(Long.valueOf(String.valueOf(configId)));
                    try {
                        PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion()).dataSync(esConfig);
                    } catch (Exception exception) {
                        log.warn("数据同步失败：" + configId + exception.getMessage());
                    }
                }
            }
        }
    }
}
