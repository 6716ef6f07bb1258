// Stand-in for the host platform: in-memory locks on (entity, operation, id).
package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexHelper {
	private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

	public static boolean require(String entity, Object id, String op, StringBuilder errMsg) {
		if (LOCKS.add(entity + "|" + op + "|" + id)) {
			return true;
		}
		if (errMsg != null) {
			errMsg.append(entity).append(' ').append(id).append(" is locked by ").append(op);
		}
		return false;
	}

	public static boolean release(String entity, String op, String id) {
		return LOCKS.remove(entity + "|" + op + "|" + id);
	}
}
