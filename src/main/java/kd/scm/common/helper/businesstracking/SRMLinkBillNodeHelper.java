/*
 * Turns a field key into the form a query on the bill needs, adding the key of the entity that
 * declares the field.
 */
package kd.scm.common.helper.businesstracking;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * description: 联查配置节点 helper
 */
public final class SRMLinkBillNodeHelper {
    /**
     * 获取字段的完全key：分录字段前加分录标识（entryentity.material），单头字段不变
     *
     * @param entityType 单据类型
     * @param filedKey   字段key
     * @return 字段的完全key
     */
    public static String getFullFiledKey(MainEntityType entityType, String filedKey) {
        // The first entity in getAllEntities order whose type has the property wins; with no match
        // the key is returned unchanged.
        for (Map.Entry<String, DynamicObjectType> entry : entityType.getAllEntities().entrySet()) {
            if (entry.getValue().getProperty(filedKey) != null) {
                return entry.getKey() + "." + filedKey;
            }
        }
        return filedKey;
    }
}
