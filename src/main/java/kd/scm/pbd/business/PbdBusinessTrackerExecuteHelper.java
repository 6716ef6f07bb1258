/*
 * Small helpers for business tracking. One passes tracker-list assembly to the shared SRM runtime
 * helper with its arguments unchanged. The other narrows a query filter by bill type before it is
 * used.
 */
package kd.scm.pbd.business;

import java.util.Collection;
import java.util.LinkedHashMap;

import kd.bos.orm.query.QFilter;
import kd.scm.common.helper.businesstracking.runtime.SRMBusinessTrackingExecuteHelper;

/**
 * 运行时器helper
 */
public final class PbdBusinessTrackerExecuteHelper {
    public static LinkedHashMap<String, Collection<Long>> assembleTrackerList(String executebillrelationid,
                                                                              String executeEntityNumber, Long executebillid) {
        return SRMBusinessTrackingExecuteHelper.assembleTrackerList(executebillrelationid,
                executeEntityNumber,
                executebillid);
    }

    /**
     * 获取自定义过滤条件
     *
     * @param entityNumber 实体类型
     * @param qFilter      过滤组装
     * @return 自定义过滤条件
     */
    public static QFilter getCustomQFilter(String entityNumber, QFilter qFilter) {
        // Receipt entity numbers add isreturn = false and return-receipt numbers add isreturn =
        // true by calling and() on the given filter, which is then returned. Any other number
        // returns the filter as passed, and a null entityNumber makes the string switch throw
        // NullPointerException.
        switch (entityNumber) {
            case "pur_receipt":
            case "scp_receipt": // 采购入库单
                qFilter.and(new QFilter("isreturn", "=", Boolean.FALSE));
                break;

            case "pur_receipt_return":
            case "scp_return_receipt": // 采购退货单
                qFilter.and(new QFilter("isreturn", "=", Boolean.TRUE));
                break;

            default:
                break;
        }
        return qFilter;
    }
}
