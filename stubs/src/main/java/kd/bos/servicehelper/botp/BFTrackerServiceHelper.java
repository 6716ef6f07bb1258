// Stand-in for the host platform: bill links, read from botp_billtracker rows {sentity, sid, tentity, tid}.
package kd.bos.servicehelper.botp;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
	public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
		return find(entity, ids, "sentity", "sid", "tentity", "tid");
	}

	public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
		return find(entity, ids, "tentity", "tid", "sentity", "sid");
	}

	private static Map<String, HashSet<Long>> find(String entity, Long[] ids, String fromEntity, String fromId,
												   String toEntity, String toId) {
		Map<String, HashSet<Long>> res = new HashMap<>();
		for (DynamicObject link : QueryServiceHelper.query("botp_billtracker", toEntity + "," + toId,
				new QFilter[]{new QFilter(fromEntity, "=", entity), new QFilter(fromId, "in", ids)})) {
			res.computeIfAbsent(link.getString(toEntity), k -> new HashSet<>()).add(link.getLong(toId));
		}
		return res;
	}
}
