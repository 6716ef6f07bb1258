// Stand-in for the host platform: loads whole objects (fresh copies) from the in-memory store.
package kd.bos.servicehelper;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.EntityStore;
import kd.bos.standin.Query;

public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entity) {
		return EntityMetadataCache.getDataEntityType(entity).createInstance();
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return pk == null ? null : EntityStore.load(entity, pk);
	}

	/**
	 * The field list is ignored in this stub, so every stored field comes back, unlike the
	 * platform, which loads only the listed fields.
	 */
	public static DynamicObject loadSingle(Object pk, String entity, String fields) {
		return loadSingle(pk, entity);
	}

	/**
	 * This stub has no cache: each call builds a fresh copy from the store, so saves made in
	 * between are always seen.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return load(entity, fields, filters, null, -1);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
		return load(entity, fields, filters, orderBy, -1);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		return Query.load(entity, filters, orderBy, 0, top).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> res = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject o = loadSingle(pk, type.getName());
			if (o != null) {
				res.add(o);
			}
		}
		return res.toArray(new DynamicObject[0]);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return byPk(Query.load(entity, filters, null, 0, -1).toArray(new DynamicObject[0]));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
		return loadFromCache(entity, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
		return loadFromCache(type.getName(), filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
		return byPk(load(pks, EntityMetadataCache.getDataEntityType(entity)));
	}

	private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
		Map<Object, DynamicObject> res = new LinkedHashMap<>();
		for (DynamicObject o : objects) {
			res.put(o.getPkValue(), o);
		}
		return res;
	}
}
