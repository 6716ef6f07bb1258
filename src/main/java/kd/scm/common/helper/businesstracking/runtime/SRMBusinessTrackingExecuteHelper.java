/*
 * Finds the bills linked to one executing bill under a link configuration, either through BOTP
 * conversion records or by matching field values, and returns both sides keyed by entity number.
 * The configuration is loaded from cache and read as a map of source and target entity and their
 * full field keys; the parameter type class named in it decides which kind of link applies.
 */
package kd.scm.common.helper.businesstracking.runtime;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.helper.businesstracking.domain.BillBotpRelationParam;
import kd.scm.pbd.business.PbdBusinessTrackerExecuteHelper;
import kd.scm.pbd.business.PbdBusinessTrackingDataHelper;

/**
 * description: 业务追踪运行时 helper
 */
public final class SRMBusinessTrackingExecuteHelper {
    /**
     * 按联查配置组装追踪单据：执行单据类型 → 执行单据id，另一端单据类型 → 与之关联的单据id
     *
     * @param linkConfigId 联查配置id（pbd_linkbillnode）
     * @param entityNumber 执行单据类型
     * @param billId       执行单据id
     * @return 单据类型与单据id
     */
    public static LinkedHashMap<String, Collection<Long>> assembleTrackerList(String linkConfigId, String entityNumber, Long billId) {
        LinkedHashMap<String, Collection<Long>> trackerMap = new LinkedHashMap<>(4);
        DynamicObject linkConfig = PbdBusinessTrackingDataHelper.loadLinkBillConfigCache(linkConfigId);
        Map<String, String> configMap = PbdBusinessTrackingDataHelper.parseLinkBillConfigMap(linkConfig);
        // An entity that is not the configured source is treated as the target, and the lookup
        // then runs towards source bills.
        boolean isSource = entityNumber.equals(configMap.get("sourceentity"));
        String otherEntityNumber = isSource ? configMap.get("targetentity") : configMap.get("sourceentity");
        // The executing bill is put in first, so iteration yields it before the linked side; if
        // source and target are the same entity, the later put replaces this entry with the linked
        // ids.
        trackerMap.put(entityNumber, Collections.singletonList(billId));

        Set<Long> linkBillIds = new LinkedHashSet<>(16);
        // The class is resolved by name from the configuration, and any subclass of
        // BillBotpRelationParam also takes the BOTP branch.
        Class<?> paramClass = TypesContainer.getOrRegister(linkConfig.getString("definelink.paramtypeclass"));
        if (BillBotpRelationParam.class.isAssignableFrom(paramClass)) {
            // BOTP联查：按单据转换关系查上下游单据
            Map<String, HashSet<Long>> botpBills = isSource
                    ? BFTrackerServiceHelper.findTargetBills(entityNumber, new Long[]{billId})
                    : BFTrackerServiceHelper.findSourceBills(entityNumber, new Long[]{billId});
            // Bills of other entity types found through BOTP are ignored; with none of the other
            // entity the set stays empty.
            if (botpBills.get(otherEntityNumber) != null) {
                linkBillIds.addAll(botpBills.get(otherEntityNumber));
            }
        } else {
            // 字段联查：另一端单据的关联字段值等于执行单据的关联字段值
            String fullKey = isSource ? configMap.get("fullSourceKey") : configMap.get("fullTargetKey");
            String otherFullKey = isSource ? configMap.get("fullTargetKey") : configMap.get("fullSourceKey");
            Set<Object> linkValues = new HashSet<>(16);
            // For an entry field the query yields one row per entry, so each entry's value is
            // collected, and the set drops repeats.
            for (DynamicObject row : QueryServiceHelper.query(entityNumber, fullKey, new QFilter[]{new QFilter("id", "=", billId)})) {
                linkValues.add(row.get(fullKey));
            }
            // Linked bills are those whose field is among the collected values, combined with the
            // extra filter the pbd helper builds for the other entity.
            QFilter linkFilter = PbdBusinessTrackerExecuteHelper.getCustomQFilter(otherEntityNumber, new QFilter(otherFullKey, "in", linkValues));
            for (DynamicObject row : QueryServiceHelper.query(otherEntityNumber, "id", new QFilter[]{linkFilter})) {
                // Several matching entry rows of one bill give one id, as the LinkedHashSet keeps
                // the first.
                linkBillIds.add(row.getLong("id"));
            }
        }
        // The other entity is present in the result in either branch, with an empty set when
        // nothing links.
        trackerMap.put(otherEntityNumber, linkBillIds);
        return trackerMap;
    }
}
