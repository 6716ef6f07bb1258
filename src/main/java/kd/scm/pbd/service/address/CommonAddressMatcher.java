/*
 * AddressMatchFactory hands out this matcher for every e-commerce type. It reads only enabled
 * base-data divisions and also accepts names that differ by one trailing division suffix.
 * matchBdAddressWithEcAddress passes a counter to the inherited match walk and returns that
 * counter's final value.
 */
package kd.scm.pbd.service.address;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.orm.query.QFilter;
import kd.scm.pbd.common.entity.AddressTreeNode;

/**
 * description: 通用行政区域匹配器
 */
public class CommonAddressMatcher extends AbstractAddressMatcher {
    /**
     * 行政区划后缀
     */
    private static final List<String> SUFFIX_LIST = Arrays.asList("省", "市", "区", "县", "自治区", "特别行政区");

    /**
     * 名称仅相差末尾的行政区划后缀也算匹配，如“北京”与“北京市”
     */
    @Override
    public boolean specialRuleMatch(AddressTreeNode bdNode, AddressTreeNode ecNode, boolean bdAddrVersion) {
        for (String suffix : SUFFIX_LIST) {
            // Either side may carry the suffix, so 广州 and 广州市 match through 市. Only one listed
            // suffix is appended, so 广西 and 广西壮族自治区 do not match. Both names must be non-null.
            if (bdNode.getName().equals(ecNode.getName() + suffix) || ecNode.getName().equals(bdNode.getName() + suffix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleAfterBuildNodeResult(List<AddressTreeNode> nodeList, boolean isMatchSource) {
    }

    @Override
    public QFilter getBdAddrFilter() {
        return new QFilter("enable", "=", "1");
    }

    @Override
    public int matchBdAddressWithEcAddress(List<AddressTreeNode> bdAddressTreeNodeList, List<AddressTreeNode> ecAddressTreeNodeList) {
        AtomicInteger successNum = new AtomicInteger(0);
        // True if any top-level base-data node is flagged as the new three-level version; children
        // are not checked by this stream.
        boolean bdAddrVersion = bdAddressTreeNodeList.stream().anyMatch(AddressTreeNode::isNewVersion);
        match(bdAddressTreeNodeList, ecAddressTreeNodeList, successNum, bdAddrVersion);
        return successNum.get();
    }
}
