/*
 * String codes written to each node's match status and saved by AddressRelationUpdater; a new
 * AddressTreeNode starts at the failed code.
 */
package kd.scm.pbd.common.enums;

/**
 * description: 行政区域匹配状态
 */
public enum AddressMatchEnum {
    /**
     * 匹配成功
     */
    MATCH_SUCCESS("1"),
    /**
     * 匹配失败
     */
    MATCH_FAILD("0");

    private final String val;

    AddressMatchEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
