/*
 * Refreshes search-index data when business entities change. handleEvent loads the event-type
 * triggers whose index configuration targets the event's entity. It keeps the configuration ids
 * whose comma-separated events list contains the current operation. For each id it deletes or
 * resyncs the event's business keys through the EsConfigService for that configuration's region.
 * Then it stamps every loaded trigger with the current time and an incremented run count, and
 * saves them together.
 */
package kd.scm.pbd.domain.model.esconfig.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

/**
 * @Description 监听业务数据变化，刷新ES库数据
 */
public class PbdEsDataSyncEventServicePlugin implements IEventServicePlugin {

    private static final String TRIGGED_TIME = "trigged_time";
    private static final String TOTAL_COUNT = "total_count";
    private static final String TRIGGER_TYPE = "trigger_type";
    private static final String EVENTS = "events";
    private static final String TRIGGER_TYPE_EVENT = "event";
    private static final String PBD_DATA_SYNC_TRIGGER = "pbd_data_sync_trigger";

    /**
     * 通过事件监听分析哪些索引库需要同步数据
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The cast assumes only entity events are routed here; any other KDBizEvent subtype would
        // raise ClassCastException.
        EntityEvent entityEvent = (EntityEvent) evt;

        // 查询实体对应的触发器
        Map<Object, DynamicObject> triggerMap = getTriggers(entityEvent);
        // 找到当前操作对应的索引库
        List<Long> esConfigIds = getEsConfigIds(triggerMap.values(), entityEvent.getOperation());
        // 执行操作
        for (Long esConfigId : esConfigIds) {
            EsConfig esConfig = new EsConfig(esConfigId);
            // 原则：索引实体上的操作，只对自己索引库进行操作
            if ("delete".equals(entityEvent.getOperation())) {
                PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion())
                        .delDataByBusinessKeys(esConfig, entityEvent.getBusinesskeys());
            } else {
                PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion())
                        .dataSyncByBusinessKeys(esConfig, entityEvent.getBusinesskeys());
            }
        }
        // 更新触发器的执行时间和次数
        for (DynamicObject trigger : triggerMap.values()) {
            trigger.set(TRIGGED_TIME, TimeServiceHelper.now());
            trigger.set(TOTAL_COUNT, trigger.getInt(TOTAL_COUNT) + 1);
        }
        // All triggers are written in one batch; an entity with no triggers saves an empty array.
        SaveServiceHelper.save(triggerMap.values().toArray(new DynamicObject[0]));

        return null;
    }

    /**
     * 获取触发器中匹配当前操作的索引库配置ID
     */
    private List<Long> getEsConfigIds(Collection<DynamicObject> triggers, String op) {

        // Ids are not de-duplicated, so "save,save" or two triggers on one configuration make that
        // index sync twice.
        List<Long> res = new ArrayList<>();
        for (DynamicObject trigger : triggers) {
            String events = trigger.getString(EVENTS);
            if (StringUtils.isNotBlank(events)) {
                // Split does no trimming, so "save, delete" yields " delete", which never equals
                // "delete".
                for (String event : events.split(",")) {
                    if (StringUtils.equals(event, op)) {
                        res.add(trigger.getLong("esconfig.id"));
                    }
                }
            }
        }

        return res;
    }

    /*
     * 根据实体模型编码获取事件触发器
     */
    private Map<Object, DynamicObject> getTriggers(EntityEvent evt) {
        // Matches on the index entity of the linked configuration, so only triggers of indexes
        // built on this entity are loaded, keyed by primary key.
        QFilter filter = new QFilter("esconfig.indexentity", "=", evt.getEntityNumber())
                .and(TRIGGER_TYPE, "=", TRIGGER_TYPE_EVENT);
        // Loads only the fields this class reads or writes: events, the configuration id, the
        // last-triggered time and the count.
        return BusinessDataServiceHelper.loadFromCache(PBD_DATA_SYNC_TRIGGER, EVENTS + "," + "esconfig.id" + "," + TRIGGED_TIME + "," + TOTAL_COUNT, new QFilter[]{filter});

    }
}
