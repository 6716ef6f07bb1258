/*
 * Scheduled job that runs a full refresh for the single index configuration linked to the trigger
 * passed in params under "trigger". It calls dataUpdate when the configuration reports isUpdate
 * and dataSync otherwise, using the service for the configuration's region. The trigger's time and
 * count are saved only after that call returns, so a thrown exception leaves them unchanged. A
 * trigger with no linked configuration does nothing and records nothing.
 */
package kd.scm.pbd.domain.model.esconfig.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

/**
 * @Description 定时刷新全文索引数据
 */
public class PbdEsDataSyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PbdEsDataSyncTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        // The whole params map is logged, including the trigger id.
        log.info("执行全文检索库数据同步任务开始：" + params);
        // 加载定时器
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(params.get("trigger"), "pbd_data_sync_trigger");

        DynamicObject esConfigDyn = trigger.getDynamicObject("esconfig");
        if (esConfigDyn != null) {
            EsConfig esConfig = new EsConfig(esConfigDyn.getLong("id"));
            // isUpdate picks an incremental update over a full sync for this configuration.
            if (esConfig.isUpdate()) {
                PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion()).dataUpdate(esConfig);
            } else {
                PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion()).dataSync(esConfig);
            }
            log.info("执行全文检索库数据同步任务结束");

            // 更新定时器最新执行时间
            trigger.set("trigged_time", TimeServiceHelper.now());
            // The run count is read, incremented and saved, so each completed run adds exactly
            // one.
            trigger.set("total_count", trigger.getInt("total_count") + 1);
            SaveServiceHelper.save(new DynamicObject[]{trigger});
        }
    }
}
