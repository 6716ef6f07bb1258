// Stand-in for the host platform: runs standard operations and the plug-ins named in entity metadata.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.standin.EntityStore;

public class OperationServiceHelper {
	public static OperationResult executeOperate(String op, String entity, Object[] pks, OperateOption option) {
		OperationResult res = new OperationResult();
		String plugin = EntityMetadataCache.getDataEntityType(entity).getOperations().get(op);
		StringBuilder messages = new StringBuilder();
		for (Object pk : pks) {
			try {
				DynamicObject o = EntityStore.load(entity, pk);
				if (o == null) {
					throw new IllegalArgumentException(entity + " " + pk + " not found");
				}
				if (plugin != null) {
					AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) TypesContainer.getOrRegister(plugin).newInstance();
					// Only beginOperationTransaction runs, one object at a time, unlike the
					// platform, which also calls the plug-in's other events, such as
					// beforeExecuteOperationTransaction and afterExecuteOperationTransaction, for
					// the whole batch.
					p.beginOperationTransaction(new BeginOperationTransactionArgs(op, new DynamicObject[]{o}));
				}
				standard(op, entity, pk, o, plugin != null);
				res.getSuccessPkIds().add(pk);
			} catch (Throwable e) {
				res.setSuccess(false);
				messages.append(messages.length() > 0 ? "; " : "").append(pk).append(": ").append(e.getMessage());
			}
		}
		res.setMessage(messages.length() > 0 ? messages.toString() : null);
		return res;
	}

	private static void standard(String op, String entity, Object pk, DynamicObject o, boolean hasPlugin) {
		switch (op) {
			case "save":
				break;
			case "submit":
				o.set("status", "B");
				break;
			case "audit":
				o.set("status", "C");
				break;
			case "enable":
				o.set("enable", "1");
				break;
			case "disable":
				o.set("enable", "0");
				break;
			case "delete":
				EntityStore.delete(entity, pk);
				return;
			default:
				if (!hasPlugin) {
					throw new UnsupportedOperationException("operation " + op + " of " + entity + " has no plug-in");
				}
				return;
		}
		EntityStore.save(o);
	}
}
