/*
 * A node of an administrative-division tree built from either base data or e-commerce data,
 * holding its id, parent id, name, long number, level and its children. A matcher compares nodes
 * by name and records the outcome on the node itself: status, matched id and matched long number.
 * AddressRelationUpdater then walks these nodes and saves those three values per node.
 */
package kd.scm.pbd.common.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pbd.common.enums.AddressMatchEnum;

/**
 * description: 行政区域树节点，记录与另一棵树的匹配结果
 */
public class AddressTreeNode {
    private Long id;
    private Long parentId;
    private String name;
    private String longnumber;
    private int level;
    /**
     * 是否是省市区新3级版本
     */
    private boolean newVersion;
    /**
     * Children keep insertion order; hasChilds reports a leaf when this list is empty.
     */
    private List<AddressTreeNode> childAddressList = new ArrayList<>(8);
    /**
     * 未参与匹配的节点也按匹配失败记录
     */
    private String matchStatus = AddressMatchEnum.MATCH_FAILD.getVal();
    /**
     * Null until a match is recorded, and AddressRelationUpdater copies them as they are, so an
     * unmatched node saves a null id and long number.
     */
    private Long matchAddressId;
    private String matchLongnumber;

    public AddressTreeNode(Long id, Long parentId, String name, String longnumber, int level) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.longnumber = longnumber;
        this.level = level;
    }

    /**
     * 名称相同即匹配
     *
     * @param other 另一棵树的节点
     * @return 是否匹配
     */
    public boolean isMatch(AddressTreeNode other) {
        // Exact comparison, so 北京 and 北京市 do not match here; CommonAddressMatcher's suffix rule
        // covers that case. The other node must not be null.
        return StringUtils.equals(name, other.getName());
    }

    public boolean hasChilds() {
        // Throws if setChildAddressList was given null.
        return !childAddressList.isEmpty();
    }

    public void addChildAddress(AddressTreeNode child) {
        childAddressList.add(child);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isNewVersion() {
        return newVersion;
    }

    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }

    public List<AddressTreeNode> getChildAddressList() {
        return childAddressList;
    }

    /**
     * Replaces the list object itself, so later addChildAddress calls add to the caller's list.
     */
    public void setChildAddressList(List<AddressTreeNode> childAddressList) {
        this.childAddressList = childAddressList;
    }

    public String getMatchStatus() {
        return matchStatus;
    }

    public void setMatchStatus(String matchStatus) {
        this.matchStatus = matchStatus;
    }

    public Long getMatchAddressId() {
        return matchAddressId;
    }

    public void setMatchAddressId(Long matchAddressId) {
        this.matchAddressId = matchAddressId;
    }

    public String getMatchLongnumber() {
        return matchLongnumber;
    }

    public void setMatchLongnumber(String matchLongnumber) {
        this.matchLongnumber = matchLongnumber;
    }
}
