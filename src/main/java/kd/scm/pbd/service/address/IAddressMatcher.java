package kd.scm.pbd.service.address;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pbd.common.entity.AddressTreeNode;

/**
 * description: 行政区域匹配器
 */
public interface IAddressMatcher {
    /**
     * 国家id的起始值（国家id从1000001开始）
     */
    Long COUNTRY_NUMBER = 1000000L;

    /**
     * 查询基础数据的行政区域
     *
     * @param currentNodeId 行政区域节点Id
     * @return 行政区域数据，按级次、长编码排序
     */
    DynamicObjectCollection getBdAdmindivisionCol(String currentNodeId);

    /**
     * 查询电商系统的行政区域
     *
     * @param currentNodeId 行政区域节点Id
     * @param ecType        电商类型
     * @return 电商行政区域数据，按级次、长编码排序
     */
    DynamicObjectCollection getEcAddressDyoCol(String currentNodeId, String ecType);

    /**
     * 将行政区域数据转成树结构
     *
     * @param dyoCol        行政区域数据
     * @param isMatchSource 是否是基础数据（匹配源）
     * @return 顶层节点列表
     */
    List<AddressTreeNode> parseAddressTreeNodeList(DynamicObjectCollection dyoCol, boolean isMatchSource);

    /**
     * 基础数据行政区域与电商行政区域匹配，结果记在基础数据节点上
     *
     * @param bdAddressTreeNodeList 基础数据节点
     * @param ecAddressTreeNodeList 电商节点
     * @return 匹配成功数
     */
    int matchBdAddressWithEcAddress(List<AddressTreeNode> bdAddressTreeNodeList, List<AddressTreeNode> ecAddressTreeNodeList);
}
