/*
 * Creates, renames and looks up logistics service provider records in the pur_logsupplier entity.
 * Creation saves a new record and, only if the save succeeds, runs submit and then audit on it
 * with copies of the same option. Renaming loads a record and saves it only when its Chinese name
 * differs. The two lookups each query at most one id, by exact number or by exact name.
 */
package kd.scm.pbd.business;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 基础数据-物流服务商档案
 * 保存数据
 * 更新数据
 * 查询数据
 */
public final class PbdLogSupplierInfoHelper {
    /**
     * 根据参数信息，保存数据到基础数据-物流服务商档案列表
     *
     * @param paramMap 物流服务商编号、名称
     * @return 保存成功的物流服务商id
     */
    public static Long saveLogisticsSupplierInfo(Map<String, String> paramMap) {
        Long LogisticsSupplierId = null;
        String number = paramMap.get("number");
        String name = paramMap.get("name");
        // Number and name come straight from paramMap, so a missing key sets null on the new
        // record.
        DynamicObject logsupplier = BusinessDataServiceHelper
                .newDynamicObject("pur_logsupplier");
        logsupplier.set("number", number);
        // The name is stored only under the zh_CN locale of the multilingual field.
        logsupplier.set("name", new LocaleString(Lang.zh_CN.toString(), name));
        logsupplier.set("remark", "auto import");
        logsupplier.set("status", "A");
        logsupplier.set("enable", "1");
        logsupplier.set("creator", 1L);
        logsupplier.set("modifier", 1L);
        // The same option is copied for submit and audit, so those operations carry the ishasright
        // flag as well.
        OperateOption operateOption = OperateOption.create();
        // 可以不校验业务权限
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        // 保存单据
        OperationResult saveOperate = SaveServiceHelper.saveOperate("pur_logsupplier", new DynamicObject[]{logsupplier}, operateOption);
        // 判断自动 提交审核
        if (saveOperate.isSuccess()) {
            // The new id is the first successful primary key, since exactly one object was saved.
            // Submit runs before audit, and neither result is checked, so the id is returned
            // whatever they report.
            LogisticsSupplierId = Long.parseLong(saveOperate.getSuccessPkIds().get(0).toString());
            OperationServiceHelper.executeOperate("submit", "pur_logsupplier",
                    new Object[]{LogisticsSupplierId}, operateOption.copy());
            OperationServiceHelper.executeOperate("audit", "pur_logsupplier",
                    new Object[]{LogisticsSupplierId}, operateOption.copy());
        }
        // Null is returned when the save does not succeed.
        return LogisticsSupplierId;

    }

    /**
     * 采购API根据主数据的变化实时更新，物流服务商主数据的名称。
     *
     * @param logisticsSupplierId 物流服务商id
     * @param name 物流服务商名称
     */
    public static void updateLogisticsSupplierInfo(Long logisticsSupplierId, String name) {
        DynamicObject logsupplier =
                BusinessDataServiceHelper.loadSingle(logisticsSupplierId, "pur_logsupplier");
        // The comparison ignores case and uses the zh_CN name, so a change only in letter case
        // does not trigger a save. A null name argument throws NullPointerException.
        if (!name.equalsIgnoreCase(logsupplier.getLocaleString("name").getLocaleValue_zh_CN())) {
            logsupplier.set("name", new LocaleString(Lang.zh_CN.toString(), name));
            logsupplier.set("modifier", 1L);
            logsupplier.set("modifytime", TimeServiceHelper.now());
            logsupplier.set("remark", "auto update");
            SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[]{logsupplier});
        }
    }

    /**
     * 根据主数据物流服务商编号在api数据库表中查询相应数据
     *
     * @param LogisticsNum 物流服务商编号
     * @return 返回表中物流服务商id
     */
    public static Long getLogisticsSupplierIdForNumber(String LogisticsNum) {
        Long LogisticsSupplierId = null;
        // The query is limited to one row ordered by id, so when several records share a number
        // only the first by id is returned. With no match the result is null.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pur_logsupplier", "id",
                new QFilter[]{
                        new QFilter("number", "=", LogisticsNum)
                },
                "id",
                1)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                LogisticsSupplierId = row.getLong("id");
            }
        }
        return LogisticsSupplierId;
    }

    /**
     * 根据主数据物流服务商名称在api数据库表中查询相应数据
     *
     * @param LogisticsName 物流服务商名称
     * @return 返回表中物流服务商id
     */
    public static Long getLogisticsSupplierIdForName(String LogisticsName) {
        Long LogisticsSupplierId = null;
        // This is the same single-row query as the number lookup, but matched exactly on name; it
        // returns null when nothing matches.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pur_logsupplier", "id",
                new QFilter[]{
                        new QFilter("name", "=", LogisticsName)
                },
                "id",
                1)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                LogisticsSupplierId = row.getLong("id");
            }
        }
        return LogisticsSupplierId;
    }
}
