/*
 * Builds parent-child trees from address query rows and matches a tree of bd_admindivision rows
 * against a tree of pbd_emaladdress rows, recording on each bd node the address it matched and
 * counting successes. The loaders getBdAdmindivisionCol and getEcAddressDyoCol return rows ordered
 * by level then long number, which the tree builder parseAddressTreeNodeList depends on, and match
 * walks two such trees level by level. Subclasses supply the bd filter, an extra matching rule, a
 * step run on each finished tree and, optionally, per-row special handling. fillToFourthLevel and
 * resetNode reshape a built tree by inserting a level and shifting levels and long numbers.
 */
package kd.scm.pbd.service.address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.common.entity.AddressTreeNode;
import kd.scm.pbd.common.enums.AddressMatchEnum;

public abstract class AbstractAddressMatcher implements IAddressMatcher {
    /**
     * 直辖市
     */
    public static final List<Long> DIRECT_PROVINCE_ID_LIST = Arrays.asList(123L, 141L, 2675L, 3134L);
    //直辖市的编码
    public static final List<String> DIRECT_PROVINCE_NUM_LIST = Arrays.asList("00123", "00141", "002675", "003134");
    /**
     * Threshold for getValidAddrCount: when the count is below it, parsing the match source marks
     * every node as the new version and match is told to treat it so.
     */
    protected static final int BDADDRCOMPARECOUNT = 3500;

    private static final Log logger = LogFactory.getLog(AbstractAddressMatcher.class);

    public abstract boolean specialRuleMatch(AddressTreeNode bdNode, AddressTreeNode ecNode, boolean bdAddrVersion);

    public abstract void handleAfterBuildNodeResult(List<AddressTreeNode> nodeList, boolean isMatchSource);

    public abstract QFilter getBdAddrFilter();

    public void handleSpecialAddress(AddressTreeNode addressTreeNode, DynamicObject dyo, boolean isMatchSource) {
    }


    /**
     * For each bd node, scans the other list in order and takes the first node accepted by isMatch
     * or by the subclass rule, records its id and long number, recurses into both child lists when
     * each has children, then stops scanning. Each rejected pair marks the bd node failed and a
     * later success overwrites that, so a node with no match ends failed, while one compared
     * against an empty list keeps its old status.
     */
    public void match(List<AddressTreeNode> bdAddressTreeNodeList, List<AddressTreeNode> ecAddressTreeNodeList, AtomicInteger successNum, boolean bdAddrVersion) {
        for (AddressTreeNode bdNode : bdAddressTreeNodeList) {
            for (AddressTreeNode ecNode : ecAddressTreeNodeList) {
                if (!bdNode.isMatch(ecNode) && !specialRuleMatch(bdNode, ecNode, bdAddrVersion)) {
                    bdNode.setMatchStatus(AddressMatchEnum.MATCH_FAILD.getVal());
                    continue;
                }
                if (bdAddrVersion) {
                    //跳过直辖市（第二级）
                    if (!(DIRECT_PROVINCE_ID_LIST.contains(bdNode.getId()) && bdNode.getLevel() == 2)) {
                        // With the version flag on, a level-2 node whose id is in
                        // DIRECT_PROVINCE_ID_LIST is still matched and recursed into but not
                        // counted.
                        successNum.getAndIncrement();
                    }
                } else {
                    successNum.getAndIncrement();
                }
                bdNode.setMatchStatus(AddressMatchEnum.MATCH_SUCCESS.getVal());
                bdNode.setMatchAddressId(ecNode.getId());
                bdNode.setMatchLongnumber(ecNode.getLongnumber());
                if (bdNode.hasChilds() && ecNode.hasChilds()) {
                    match(bdNode.getChildAddressList(), ecNode.getChildAddressList(), successNum, bdAddrVersion);
                }
                break;
            }
        }
    }

    @Override
    public List<AddressTreeNode> parseAddressTreeNodeList(DynamicObjectCollection dyoCol, boolean isMatchSource) {
        // Rows must arrive parents first: a child is attached only if its parent's row was already
        // read, otherwise it is logged and left out of the tree, though it stays cached.
        List<AddressTreeNode> resultList = new ArrayList<>(32);

        if (CollectionUtils.isEmpty(dyoCol)) {
            return resultList;
        }

        Map<Long, AddressTreeNode> cacheMap = new HashMap<>(256);
        //是否是省市区新3级版本
        boolean bdAddreVersion = false;
        // getValidAddrCount runs a query, and the short-circuit skips it whenever the rows are not
        // the match source.
        if (isMatchSource && getValidAddrCount() < BDADDRCOMPARECOUNT) {
            bdAddreVersion = true;
        }
        //节点的顶层级别
        int topLevel = 0;
        for (int i = 0; i < dyoCol.size(); i++) {

            DynamicObject dyo = dyoCol.get(i);

            Long id = dyo.getLong("id");
            Long pId = dyo.getLong("parent.id");
            int level = dyo.getInt("level");
            if (i == 0) {
                // The first row's level is taken as the top, so every row at that level becomes a
                // root; with rows sorted by level this is the smallest level present.
                topLevel = level;
            }
            AddressTreeNode node = new AddressTreeNode(
                    id,
                    pId,
                    dyo.getString("name"),
                    dyo.getString("longnumber"),
                    level);
            if (isMatchSource && bdAddreVersion) {
                node.setNewVersion(true);
            }

            // Runs before the node is cached and linked, so a subclass can adjust the node first.
            handleSpecialAddress(node, dyo, isMatchSource);

            cacheMap.put(id, node);

            if (level == topLevel) {
                resultList.add(node);
            } else {
                if (null != cacheMap.get(pId)) {
                    cacheMap.get(pId).addChildAddress(node);
                } else {
                    logger.info("@@@parseAddressTreeNodeList:数据源-->" + isMatchSource + ",问题数据ID-->" + pId);
                }
            }
        }

        handleAfterBuildNodeResult(resultList, isMatchSource);
        return resultList;
    }

    @Override
    public DynamicObjectCollection getEcAddressDyoCol(String currentNodeId, String ecType) {
        QFilter emalAddressFilter = new QFilter("emaltype", "=", ecType);
        // 根节点直接查该电商的全部地址，否则限定在当前节点关联的地址之下
        if (!isRootId(currentNodeId)) {
            String addrRelSelectFields = "id,longnumber";
            DynamicObject currentNodeRel =
                    QueryServiceHelper.queryOne("pbd_maladdressrel", addrRelSelectFields, new QFilter[]{new QFilter("addressid", "=", Long.valueOf(currentNodeId)), emalAddressFilter});
            if (currentNodeRel != null) {
                // The prefix pattern also matches the related address itself, so long number 01.02
                // keeps 01.02 and 01.02.05; with no relation row the query covers every address of
                // that type.
                emalAddressFilter.and("longnumber", "like", currentNodeRel.getString("longnumber") + "%");
            }
        }
        return QueryServiceHelper.query("pbd_emaladdress", "id,name,level,longnumber,parent.id,parent.name", new QFilter[]{emalAddressFilter},
                "level,longnumber asc");
    }

    @Override
    public DynamicObjectCollection getBdAdmindivisionCol(String currentNodeId) {
        // Every branch applies the subclass filter, so the result holds only rows that filter
        // allows.
        QFilter filter = getBdAddrFilter();
        // 如果是根节点，直接按过滤条件查全部地址
        if (isRootId(currentNodeId)) {
            return QueryServiceHelper.query("bd_admindivision",
                    "id,number,name,level,isleaf,country,parent.id,longnumber", new QFilter[]{filter},
                    "level,longnumber asc");
        }
        // 如果是国家id，查该国家下的全部地址
        if (isCountry(currentNodeId)) {
            return QueryServiceHelper.query("bd_admindivision",
                    "id,number,name,level,isleaf,country,parent.id,longnumber", new QFilter[]{new QFilter("country", "=", Long.valueOf(currentNodeId)).and(filter)},
                    "level,longnumber asc");
        }

        DynamicObjectCollection dyoCol = new DynamicObjectCollection();
        // 当前节点
        DynamicObject currentNode = QueryServiceHelper.queryOne("bd_admindivision",
                "id,number,name,level,isleaf,country,parent.id,longnumber", new QFilter[]{new QFilter("id", "=", Long.valueOf(currentNodeId)).and(filter)});
        dyoCol.add(currentNode);
        if (null == currentNode) {
            // A missing id, or one the subclass filter excludes, ends the call with this error.
            throw new KDBizException(ResManager.loadKDString("当前选择的地址节点不存在，请检查。", "AbstractAddressMatcher_0", "scm-pbd-business"));
        }

        // 获取当前节点下的所有子节点
        DynamicObjectCollection res = QueryServiceHelper.query("bd_admindivision",
                "id,number,name,level,isleaf,country,parent.id,longnumber", new QFilter[]{new QFilter("longnumber", "like", currentNode.getString("longnumber") + ".%").and(filter)},
                "level,longnumber asc");
        // The query above uses the long number plus a dot, so it returns only descendants: for
        // 01.02 it matches 01.02.05 but neither the node itself, which is added first, nor 01.020.
        if (!CollectionUtils.isEmpty(res)) {
            dyoCol.addAll(res);
        }
        return dyoCol;
    }

    /**
     * 根据ID判断是否是国家
     *
     * @param nodeId
     * @return
     */
    private boolean isCountry(String nodeId) {
        // The root id is checked first because it is not numeric and Long.parseLong would throw on
        // it; any other non-numeric id still throws NumberFormatException.
        if (nodeId.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689")) {
            return false;
        } else if (Long.parseLong(nodeId) >= COUNTRY_NUMBER.intValue()
                && Long.parseLong(nodeId) < COUNTRY_NUMBER.intValue() + 100) {
            // Ids from COUNTRY_NUMBER up to but not including COUNTRY_NUMBER plus 100 count as
            // countries.
            return true;
        }
        return false;
    }

    /**
     * 判断是否是港澳台
     */
    public boolean isGHT(String countryId) {
        // True only for three fixed ids, each compared as an exact string.
        return this.isMACAO(countryId) || this.isHONGKONG(countryId) || this.isTAIWAN(countryId);
    }

    /**
     * 根据ID判断是否是澳门
     *
     * @param countryId
     * @return
     */
    private boolean isMACAO(String countryId) {
        return StringUtils.equals("1000003", countryId);
    }

    /**
     * 根据ID判断是否是香港
     *
     * @param countryId
     * @return
     */
    private boolean isHONGKONG(String countryId) {
        return StringUtils.equals("1000004", countryId);
    }

    /**
     * 根据ID判断是否是台湾
     *
     * @param countryId
     * @return
     */
    private boolean isTAIWAN(String countryId) {
        return StringUtils.equals("1000005", countryId);
    }

    /**
     * 根据参数判断是否是根节点
     *
     * @param nodeId
     * @return
     */
    protected boolean isRootId(String nodeId) {
        return StringUtils.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689", nodeId);
    }

    /**
     * <h2>获取有效的地址数量<h2/>
     *
     * @return
     */
    protected int getValidAddrCount() {
        // Counts bd_admindivision rows that pass all four filters together: enabled,
        // system-defined, the fixed country id and levels 1 to 3; the try block closes the DataSet
        // after counting.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter countryFilter = new QFilter("country", "=", 1000001L);
        QFilter levelFilter = new QFilter("level", "in", new ArrayList<Integer>() {
            {
                add(1);
                add(2);
                add(3);
            }
        });
        QFilter filter = new QFilter("issystem", "=", "1");
        try (DataSet ds = QueryServiceHelper.queryDataSet(AbstractAddressMatcher.class.getSimpleName(), "bd_admindivision", "id", new QFilter[]{enableFilter, countryFilter, levelFilter, filter}, null);) {
            return ds.count("id", true);
        }
    }

    /**
     * 将大陆的地址结构填充为4级
     *
     * @param node 地址节点
     */
    protected void fillToFourthLevel(AddressTreeNode node) {
        // 将根节点作为第一级
        String rootNodeLongNumber = node.getLongnumber();
        // Inserts a level-2 copy of the node, sharing its id and naming the node as its parent,
        // between the node and its children. Example: node R at level 1 with child X at level 2
        // becomes R, then a level-2 node with long number R.R, then X at level 3 with long number
        // R.X.
        AddressTreeNode second = new AddressTreeNode(
                node.getId(),
                node.getId(),
                node.getName(),
                rootNodeLongNumber + "." + node.getLongnumber(),
                2);
        // 将下一级地址节点级数加1
        List<AddressTreeNode> third = node.getChildAddressList();
        resetNode(third, rootNodeLongNumber);
        second.setChildAddressList(third);
        // The node's child list is replaced, so its former children now hang only under the
        // inserted node.
        node.setChildAddressList(new ArrayList<AddressTreeNode>() {
            {
                add(second);
            }
        });
    }

    /**
     * 将节点的长编码和级数重置
     *
     * @param nodes              所有子节点
     * @param rootNodeLongNumber 根节点的长编码
     */
    protected void resetNode(List<AddressTreeNode> nodes, String rootNodeLongNumber) {
        // Only the given list changes; deeper descendants keep their level and long number.
        for (AddressTreeNode child : nodes) {
            // 将级数加1
            child.setLevel(child.getLevel() + 1);
            child.setLongnumber(rootNodeLongNumber + "." + child.getLongnumber());
        }
    }
}
