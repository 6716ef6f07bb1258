/*
 * Turns a stored link-query configuration (pbd_linkbillnode) into a flat string map that describes
 * how a source bill links to a target bill. The id overload loads the record through the cache
 * and, if it is found, hands it to the DynamicObject overload. That overload reads the source and
 * target entity numbers and the link method, then deserializes the executelinkconfig JSON into the
 * class named by the link method's paramtypeclass. Field-link parameters add the configured fields
 * and their full keys, resolved against each entity's metadata. BOTP parameters map all four key
 * entries to "id".
 */
package kd.scm.pbd.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.businesstracking.SRMLinkBillNodeHelper;
import kd.scm.common.helper.businesstracking.domain.BillBotpRelationParam;
import kd.scm.common.helper.businesstracking.domain.BillLinkRelationParam;
import kd.scm.common.helper.businesstracking.domain.BillRelationParam;

/**
 * 追踪配置变化影响的数据
 */
public final class PbdBusinessTrackingDataHelper {

    /**
     * 获取联查配置信息
     *
     * @param linkConfigId 联查配置id
     * @return 联查配置数据
     */
    public static Map<String, String> parseLinkBillConfigMap(String linkConfigId) {
        Map<String, String> linkBillNodeConfigMap = new HashMap<>(64);
        DynamicObject linkBillNodeCache = loadLinkBillConfigCache(linkConfigId);
        // A missing configuration gives an empty map, not null.
        if (linkBillNodeCache != null) {
            linkBillNodeConfigMap.putAll(parseLinkBillConfigMap(linkBillNodeCache));
        }

        return linkBillNodeConfigMap;
    }

    /**
     * 解析联查配置数据
     *
     * @param linkBillConfigCache 联查配置对象
     * @return 联查配置数据
     */
    public static Map<String, String> parseLinkBillConfigMap(DynamicObject linkBillConfigCache) {
        Map<String, String> linkBillNodeConfigMap = new HashMap<>(64);
        linkBillNodeConfigMap.put("id", linkBillConfigCache.getString("id"));
        linkBillNodeConfigMap.put("number", linkBillConfigCache.getString("id"));

        // 源单类型
        String sourceEntityNumber = linkBillConfigCache.getString("sourceentity.id");
        // Both entity types are fetched here, but only the field-link branch below uses them, to
        // resolve full field keys.
        MainEntityType sourceEntityType = EntityMetadataCache.getDataEntityType(sourceEntityNumber);
        linkBillNodeConfigMap.put("sourceentity", sourceEntityNumber);

        // 目标单类型
        String targetEntityNumber = linkBillConfigCache.getString("targetentity.id");
        MainEntityType targetEntityType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        linkBillNodeConfigMap.put("targetentity", targetEntityNumber);

        // 联查方式
        linkBillNodeConfigMap.put("definelink", linkBillConfigCache.getString("definelink.id"));
        DynamicObject definelink = linkBillConfigCache.getDynamicObject("definelink");
        String executelinkconfig = linkBillConfigCache.getString("executelinkconfig");

        String paramTypeClass = definelink.getString("paramtypeclass");
        // The concrete parameter class comes from the link method record, so the same
        // executelinkconfig column can hold differently shaped JSON for each link method.
        Class<?> billRelationParamClass = TypesContainer.getOrRegister(paramTypeClass);
        BillRelationParam billRelationParam =
                (BillRelationParam) SerializationUtils.fromJsonString(executelinkconfig, billRelationParamClass);
        // When the parameter is neither of these two types, the four field-key entries are absent
        // from the map.
        if (billRelationParam instanceof BillLinkRelationParam) {
            String originLinkFiledKey = ((BillLinkRelationParam) billRelationParam).getOriginLinkFiledKey();
            linkBillNodeConfigMap.put("sourceFiledKey", originLinkFiledKey);
            String targetLinkFiledKey = ((BillLinkRelationParam) billRelationParam).getTargetLinkFiledKey();
            linkBillNodeConfigMap.put("targetLinkFiledKey", targetLinkFiledKey);

            // 获取原字段key、目标单字段key的完全key
            String fullOriginFiledKey = SRMLinkBillNodeHelper.getFullFiledKey(sourceEntityType, originLinkFiledKey);
            String fullTargetFiledKey = SRMLinkBillNodeHelper.getFullFiledKey(targetEntityType, targetLinkFiledKey);
            linkBillNodeConfigMap.put("fullSourceKey", fullOriginFiledKey);
            linkBillNodeConfigMap.put("fullTargetKey", fullTargetFiledKey);
        } else if (billRelationParam instanceof BillBotpRelationParam) { // BOTP联查
            linkBillNodeConfigMap.put("sourceFiledKey", "id");
            linkBillNodeConfigMap.put("targetLinkFiledKey", "id");
            linkBillNodeConfigMap.put("fullSourceKey", "id");
            linkBillNodeConfigMap.put("fullTargetKey", "id");
        }

        return linkBillNodeConfigMap;
    }

    /**
     * 查询联查配置信息数据
     *
     * @param linkConfigId 联查配置id
     * @return 联查配置信息
     */
    public static DynamicObject loadLinkBillConfigCache(String linkConfigId) {
        return BusinessDataServiceHelper.loadSingleFromCache(linkConfigId, "pbd_linkbillnode");
    }
}
