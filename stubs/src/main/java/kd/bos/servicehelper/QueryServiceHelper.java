// Stand-in for the host platform: flat queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		return query(entity, fields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
		return query(entity, fields, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		return Query.query(entity, fields, filters, orderBy, 0, top);
	}

	public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
		return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
	}

	/**
	 * algoKey is ignored in this stub.
	 */
	public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
									   int top) {
		return toDataSet(query(entity, fields, filters, orderBy, top));
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !Query.matching(entity, filters).isEmpty();
	}

	public static DataSet toDataSet(DynamicObjectCollection rows) {
		List<Row> res = new ArrayList<>();
		for (DynamicObject row : rows) {
			res.add(new Row(row.getValues()));
		}
		return new DataSet(res);
	}
}
