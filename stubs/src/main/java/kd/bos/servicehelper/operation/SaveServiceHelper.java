// Stand-in for the host platform: writes objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.EntityStore;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] objects) {
		for (DynamicObject o : objects) {
			EntityStore.save(o);
		}
		return objects;
	}

	public static void update(DynamicObject[] objects) {
		save(objects);
	}

	public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
		OperationResult res = new OperationResult();
		for (DynamicObject o : objects) {
			res.getSuccessPkIds().add(EntityStore.save(o));
		}
		return res;
	}
}
