/*
 * Matches the platform's administrative-division records under one top node against an e-commerce
 * platform's address records, and stores the pairs. A matcher chosen by ecType loads both record
 * sets, turns each into tree nodes and matches them. The matched base-data nodes then go to
 * AddressRelationUpdater for that ecType. Counts are returned under successCnt, failCnt and
 * sumCnt.
 */
package kd.scm.pbd.business;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pbd.common.entity.AddressTreeNode;
import kd.scm.pbd.service.address.AddressMatchFactory;
import kd.scm.pbd.service.address.AddressRelationUpdater;
import kd.scm.pbd.service.address.IAddressMatcher;

/**
 * description: 行政区域信息匹配 服务
 */
public class AddressServiceHelper {
    /**
     * 按不同的电商系统类型 执行行政区域的匹配操作
     *
     * @param currentNodeId 行政区域顶级节点Id
     * @param ecType        电商类型
     * @return 匹配结果统计(successCnt、failCnt、sumCnt)
     */
    public Map<String, Integer> matchAddressByEcType(String currentNodeId, String ecType) {
        Map<String, Integer> result = new HashMap<>(8);
        // A blank node id or ecType returns an empty map with none of the three keys, so callers
        // must allow for missing counts.
        if (StringUtils.isEmpty(currentNodeId) || StringUtils.isEmpty(ecType)) {
            return result;
        }
        IAddressMatcher matcher = AddressMatchFactory.getFactory(ecType);
        //查询基础数据的行政区域
        DynamicObjectCollection admindivisionObjList = matcher.getBdAdmindivisionCol(currentNodeId);
        //查询电商系统的 行政区域数据
        DynamicObjectCollection emalAddressObjList = matcher.getEcAddressDyoCol(currentNodeId ,ecType);
        //将结构对象列表转成树结构数据
        List<AddressTreeNode> bdAddressTreeNodeList = matcher.parseAddressTreeNodeList(admindivisionObjList,true);
        List<AddressTreeNode> ecAddressTreeNodeList = matcher.parseAddressTreeNodeList(emalAddressObjList,false);
        //行政区域匹配
        int successNum = matcher.matchBdAddressWithEcAddress(bdAddressTreeNodeList, ecAddressTreeNodeList);
        //更新匹配关系
        AddressRelationUpdater.updateAddressRelation(bdAddressTreeNodeList,ecType);
        result.put("successCnt",successNum);
        // failCnt is the base-data record count minus successes, floored at zero; e.g. 10 records
        // and 12 reported matches gives 0 rather than -2.
        result.put("failCnt",admindivisionObjList.size()-successNum<0?0:admindivisionObjList.size()-successNum);
        result.put("sumCnt",admindivisionObjList.size());
        return result;
    }
}
