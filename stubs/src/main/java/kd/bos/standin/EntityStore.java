// Stand-in for the host platform: the in-memory entity store (rows kept as copies, references as pks).
package kd.bos.standin;

import java.util.*;

import kd.bos.dataentity.entity.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public final class EntityStore {
	private static final Map<String, Map<String, Map<String, Object>>> TABLES = new HashMap<>();
	private static final Set<String> CHANGED = new LinkedHashSet<>();
	private static long seq = 1000000L;

	private EntityStore() {
	}

	/** Forgets all rows; preinstalled rows reappear on next use. */
	public static synchronized void reset() {
		TABLES.clear();
		CHANGED.clear();
	}

	private static Map<String, Map<String, Object>> table(String entity) {
		Map<String, Map<String, Object>> t = TABLES.get(entity);
		if (t == null) {
			t = new LinkedHashMap<>();
			TABLES.put(entity, t);
			DataLoader.loadPreinstalled(entity);
		}
		return t;
	}

	private static String key(Object pk) {
		return String.valueOf(Values.plain(pk));
	}

	/** Fresh objects of every row. */
	public static synchronized List<DynamicObject> all(String entity) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
		List<DynamicObject> res = new ArrayList<>();
		for (Map<String, Object> raw : table(entity).values()) {
			res.add(fromRaw(type, raw));
		}
		return res;
	}

	/** A fresh object of the row, or null. Every entity exists as a bos_entityobject row. */
	public static synchronized DynamicObject load(String entity, Object pk) {
		Map<String, Object> raw = table(entity).get(key(pk));
		if (raw == null && "bos_entityobject".equals(entity) && pk instanceof String) {
			raw = new LinkedHashMap<>();
			raw.put("id", pk);
			raw.put("number", pk);
			raw.put("name", pk);
		}
		return raw == null ? null : fromRaw(EntityMetadataCache.getDataEntityType(entity), raw);
	}

	public static synchronized Object save(DynamicObject o) {
		return put(o, true);
	}

	/** Stores a copy; a row without pk and each entry row without id gets a new Long id. */
	public static synchronized Object put(DynamicObject o, boolean track) {
		String entity = o.getDynamicObjectType().getName();
		Map<String, Map<String, Object>> t = table(entity);
		Object pk = o.getPkValue();
		if (Values.blankPk(pk)) {
			do {
				seq++;
			} while (t.containsKey(String.valueOf(seq)));
			pk = seq;
			o.set("id", pk);
		}
		t.put(key(pk), toRaw(o));
		if (track) {
			CHANGED.add(entity);
		}
		return pk;
	}

	public static synchronized boolean delete(String entity, Object pk) {
		boolean removed = table(entity).remove(key(pk)) != null;
		if (removed) {
			CHANGED.add(entity);
		}
		return removed;
	}

	/** Stored rows as kept (references as pks, entries as lists). */
	public static synchronized List<Map<String, Object>> rows(String entity) {
		return new ArrayList<>(table(entity).values());
	}

	/** Entities changed since the last clearChanged(). */
	public static synchronized Set<String> changed() {
		return new LinkedHashSet<>(CHANGED);
	}

	public static synchronized void clearChanged() {
		CHANGED.clear();
	}

	private static Map<String, Object> toRaw(DynamicObject o) {
		Map<String, Object> raw = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				List<Map<String, Object>> rows = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					if (Values.blankPk(row.getPkValue())) {
						row.set("id", ++seq);
					}
					rows.add(toRaw(row));
				}
				v = rows;
			} else if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).getPkValue();
			} else if (v instanceof LocaleString) {
				v = ((LocaleString) v).getLocaleValue();
			} else if (v instanceof Date) {
				v = new Date(((Date) v).getTime());
			}
			raw.put(e.getKey(), v);
		}
		return raw;
	}

	@SuppressWarnings("unchecked")
	private static DynamicObject fromRaw(DynamicObjectType type, Map<String, Object> raw) {
		DynamicObject o = new DynamicObject(type);
		for (Map.Entry<String, Object> e : raw.entrySet()) {
			Object v = e.getValue();
			IDataEntityProperty p = type.getProperty(e.getKey());
			if (p instanceof EntryProp && v instanceof List) {
				DynamicObjectCollection c = new DynamicObjectCollection(((EntryProp) p).getItemType());
				for (Object row : (List<Object>) v) {
					c.add(fromRaw(c.getDynamicObjectType(), (Map<String, Object>) row));
				}
				v = c;
			} else if (v instanceof Date) {
				v = new Date(((Date) v).getTime());
			}
			o.getValues().put(e.getKey(), v);
		}
		return o;
	}
}
