// Stand-in for the host platform: paged queries over the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
								int start, int limit) {
		return QueryServiceHelper.toDataSet(kd.bos.standin.Query.query(entity, fields, filters, orderBy, start, limit));
	}
}
