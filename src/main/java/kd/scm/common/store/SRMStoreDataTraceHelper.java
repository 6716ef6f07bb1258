/*
 * Static pass-throughs that persist an array of entities, one through SaveServiceHelper.save and
 * one through SaveServiceHelper.update.
 */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SRMStoreDataTraceHelper {

	public static void saveStoreData(DynamicObject[] dataEntities) {
		SaveServiceHelper.save(dataEntities);
	}

	public static void updateStoreData(DynamicObject[] dataEntities) {
		SaveServiceHelper.update(dataEntities);
	}
}
