/*
 * Flattens the matched base-data tree and saves one pbd_maladdressrel row per node for the given
 * e-commerce type. Existing rows for that type and those node ids are loaded in one query and
 * updated in place, and only missing ones are created. Running it twice therefore leaves one row
 * per node, not duplicates.
 */
package kd.scm.pbd.service.address;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.common.entity.AddressTreeNode;

/**
 * description: 更新基础数据行政区域与电商行政区域的匹配关系
 */
public class AddressRelationUpdater {
    /**
     * 每个基础数据节点一行匹配关系（pbd_maladdressrel），已有的行按节点和电商类型更新
     *
     * @param bdNodes 已匹配的基础数据节点树
     * @param ecType  电商类型
     */
    public static void updateAddressRelation(List<AddressTreeNode> bdNodes, String ecType) {
        List<AddressTreeNode> nodeList = new ArrayList<>(256);
        // Pre-order walk, so a node comes before its children and every depth is saved.
        collectNodes(bdNodes, nodeList);
        List<Long> addressIds = new ArrayList<>(nodeList.size());
        for (AddressTreeNode node : nodeList) {
            addressIds.add(node.getId());
        }
        Map<Long, DynamicObject> relMap = new HashMap<>(nodeList.size());
        DynamicObject[] relArr = BusinessDataServiceHelper.load("pbd_maladdressrel",
                "id,addressid,emaltype,emaladdressid,longnumber,matchstatus",
                new QFilter[]{new QFilter("emaltype", "=", ecType), new QFilter("addressid", "in", addressIds)});
        // Keyed by address id; if two stored rows share one, the later one loaded wins and only it
        // is updated.
        for (DynamicObject rel : relArr) {
            relMap.put(rel.getLong("addressid"), rel);
        }
        List<DynamicObject> saveList = new ArrayList<>(nodeList.size());
        for (AddressTreeNode node : nodeList) {
            DynamicObject rel = relMap.get(node.getId());
            // Only new rows get the key fields; existing rows keep theirs and only their match
            // fields change.
            if (rel == null) {
                rel = BusinessDataServiceHelper.newDynamicObject("pbd_maladdressrel");
                rel.set("addressid", node.getId());
                rel.set("emaltype", ecType);
            }
            // These fields are copied even when null, so a node that no longer matches overwrites
            // an earlier match with nulls and the failed status.
            rel.set("emaladdressid", node.getMatchAddressId());
            rel.set("longnumber", node.getMatchLongnumber());
            rel.set("matchstatus", node.getMatchStatus());
            saveList.add(rel);
        }
        // A single save call covers new and existing rows together.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }

    private static void collectNodes(List<AddressTreeNode> nodes, List<AddressTreeNode> nodeList) {
        for (AddressTreeNode node : nodes) {
            nodeList.add(node);
            // Recursion depth equals tree depth.
            collectNodes(node.getChildAddressList(), nodeList);
        }
    }
}
