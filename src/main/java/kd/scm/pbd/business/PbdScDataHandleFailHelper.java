/*
 * Marks failed data-handling records as succeeded in bulk. It loads pbd_scdatahandlefail rows in
 * state fail whose config_tag or config full-text matches the value, sets them to success with the
 * current user and time, and writes this method's name into result and result_tag. All rows are
 * then stored in one update.
 */
package kd.scm.pbd.business;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

public final class PbdScDataHandleFailHelper {

    public static void forceUpdateFail(String filterValue) {
        // The filter is state = fail AND (config_tag ftlike value OR config ftlike value). Only
        // the five listed fields are loaded, and these are exactly the ones set below.
        DynamicObject[] failDatas =
                BusinessDataServiceHelper.load("pbd_scdatahandlefail",
                        "modifier,modifytime,result,result_tag,state",
                        new QFilter[]{
                                new QFilter("state", "=",
                                        "fail")
                                        .and(new QFilter("config_tag",
                                                "ftlike", filterValue).or(new QFilter("config",
                                                "ftlike", filterValue)))
                        });

        Long currUserId = RequestContext.get().getCurrUserId();
        // One timestamp is taken before the loop, so every record gets the same modifytime.
        Date now = TimeServiceHelper.now();
        for (DynamicObject data : failDatas) {
            data.set("state", "success");
            data.set("modifier", currUserId);
            data.set("modifytime", now);
            data.set("result", "PbdScDataHandleFailHelper#forceUpdateFail");
            data.set("result_tag", "PbdScDataHandleFailHelper#forceUpdateFail");
        }

        SRMStoreDataTraceHelper.updateStoreData(failDatas);
    }
}
