/*
 * Rebuilds every enabled search index unconditionally. execute first disables and re-enables all
 * enabled event triggers, logging any error. Then it deletes the index of every enabled
 * configuration, runs initmapping on them, and resyncs each one through its region's
 * EsConfigService. Unlike the inspection task, it probes nothing first and records no trigger run.
 * A failed delete or init check stops the rebuild before any data is synced.
 */
package kd.scm.pbd.domain.model.esconfig.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

/**
 * @Description 全文检索库索引重建
 */
public class PbdEsUpgradeTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PbdEsUpgradeTask.class);
    private static final String PBD_DATA_SYNC_TRIGGER = "pbd_data_sync_trigger";

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        log.info("执行全文检索库索引重建任务开始");
        // 重置触发器
        resetDataSyncTrigger();

        // 重建索引
        checkEsConfig();

        log.info("执行全文检索库索引重建任务结算");
    }

    /*
     * 重置触发器，避免因为监听失效导致无法更新数据
     */
    private void resetDataSyncTrigger() {

        // Only enabled event-type triggers are disabled and re-enabled; failures are logged below
        // so the rebuild still proceeds.
        QFilter filter = new QFilter("enable", "=", "1").and("trigger_type", "=", "event");
        Map<Object, DynamicObject> triggerDynMap = BusinessDataServiceHelper.loadFromCache(PBD_DATA_SYNC_TRIGGER, new QFilter[]{filter});
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        // 非严格模式，校验失败返回校验失败记录信息
        option.setVariableValue("isStrict", String.valueOf(false));
        try {
            // Disable comes before enable on the same primary keys, cycling each trigger once.
            CommonUtil.check(OperationServiceHelper.executeOperate("disable", PBD_DATA_SYNC_TRIGGER, triggerDynMap.keySet().toArray(), option));
            CommonUtil.check(OperationServiceHelper.executeOperate("enable", PBD_DATA_SYNC_TRIGGER, triggerDynMap.keySet().toArray(), option));
        } catch (Exception e) {
            log.warn("resetDataSyncTrigger失败：" + e.getMessage(), e);
        }
    }

    private void checkEsConfig() {
        // Collects the id of every enabled configuration; 64 is only a starting capacity.
        List<Object> needReInitIndexIdList = new ArrayList<>(64);
        // 找到全部启用的索引配置
        try (DataSet configDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pbd_esconfig",
                "id,indexkey", new QFilter[]{new QFilter("enable", "=", "1")}, null)) {
            for (Row row : configDs) {
                needReInitIndexIdList.add(row.get("id"));
            }
        }

        // 操作选项
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        // 非严格模式，校验失败返回校验失败记录信息
        option.setVariableValue("isStrict", String.valueOf(false));
        OperationResult initIndexOpResult = null;
        log.info("执行删除索引：" + needReInitIndexIdList);
        // Every enabled index is deleted, not only broken ones; an exception from this check ends
        // the task with indexes possibly already removed and not re-created.
        OperationResult delOpResult = OperationServiceHelper.executeOperate("delindex", "pbd_esconfig", needReInitIndexIdList.toArray(), option);
        CommonUtil.check(delOpResult);
        // step4 重新初始化索引
        log.info("执行索引初始化：" + needReInitIndexIdList);
        // Mappings are re-created for the same ids after deletion, before any data is written.
        initIndexOpResult = OperationServiceHelper.executeOperate("initmapping", "pbd_esconfig", needReInitIndexIdList.toArray(), option);
        CommonUtil.check(initIndexOpResult);
        // step5 执行数据同步
        log.info("执行索引数据同步：" + needReInitIndexIdList);
        // A sync failure for one configuration is logged with its id and message, and the loop
        // continues with the rest.
        for (Object configId : needReInitIndexIdList) {
            // Going through String yields a Long whatever numeric type the query returned for id.
            EsConfig esConfig = new EsConfig(Long.valueOf(String.valueOf(configId)));
            try {
                PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion()).dataSync(esConfig);
            } catch (Exception exception) {
                log.warn("数据同步失败：" + configId + exception.getMessage());
            }
        }
    }
}
