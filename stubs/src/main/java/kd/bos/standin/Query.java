// Stand-in for the host platform: filtering, ordering, paging and flat selection over the store.
package kd.bos.standin;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
	private Query() {
	}

	private static final class Item {
		final DynamicObject o;
		final Map<String, DynamicObject> entryRows;
		Object[] keys;

		Item(DynamicObject o, Map<String, DynamicObject> entryRows) {
			this.o = o;
			this.entryRows = entryRows;
		}
	}

	public static List<DynamicObject> matching(String entity, QFilter[] filters) {
		List<DynamicObject> res = new ArrayList<>();
		for (DynamicObject o : EntityStore.all(entity)) {
			if (matches(o, filters)) {
				res.add(o);
			}
		}
		return res;
	}

	private static boolean matches(DynamicObject o, QFilter[] filters) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.match(o)) {
					return false;
				}
			}
		}
		return true;
	}

	/** Whole objects meeting the filters, ordered ("a,b desc"), from start, at most limit (<= 0: all). */
	public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int start, int limit) {
		List<Item> items = new ArrayList<>();
		for (DynamicObject o : matching(entity, filters)) {
			items.add(new Item(o, Collections.emptyMap()));
		}
		List<DynamicObject> res = new ArrayList<>();
		for (Item item : sortAndSlice(items, orderBy, start, limit)) {
			res.add(item.o);
		}
		return res;
	}

	/** Flat rows keyed by the selected names ("a", "ref.x", "entry.x", "x as y"); one row per entry row. */
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy,
												int start, int limit) {
		List<String[]> selects = new ArrayList<>();
		for (String f : (fields == null ? "" : fields).split(",")) {
			String[] parts = f.trim().split("\\s+(?i:as)\\s+");
			if (!parts[0].isEmpty()) {
				selects.add(new String[]{parts[0].trim(), parts[parts.length - 1].trim()});
			}
		}
		List<DynamicObject> objects = matching(entity, filters);
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
		List<String> entries = new ArrayList<>();
		for (String[] s : selects) {
			String head = s[0].split("\\.")[0];
			if (s[0].contains(".") && type.getProperty(head) instanceof EntryProp && !entries.contains(head)) {
				entries.add(head);
			}
		}
		List<Item> items = new ArrayList<>();
		for (DynamicObject o : objects) {
			List<Map<String, DynamicObject>> combos = new ArrayList<>();
			combos.add(new HashMap<>());
			for (String entry : entries) {
				List<Map<String, DynamicObject>> next = new ArrayList<>();
				DynamicObjectCollection rows = o.getDynamicObjectCollection(entry);
				for (Map<String, DynamicObject> combo : combos) {
					for (int i = 0; i < Math.max(1, rows.size()); i++) {
						Map<String, DynamicObject> m = new HashMap<>(combo);
						m.put(entry, rows.isEmpty() ? null : rows.get(i));
						next.add(m);
					}
				}
				combos = next;
			}
			for (Map<String, DynamicObject> combo : combos) {
				items.add(new Item(o, combo));
			}
		}
		DynamicObjectType rowType = new DynamicObjectType(entity);
		for (String[] s : selects) {
			rowType.addProperty(new DynamicProperty(s[1], null));
		}
		DynamicObjectCollection res = new DynamicObjectCollection(rowType);
		for (Item item : sortAndSlice(items, orderBy, start, limit)) {
			DynamicObject row = new DynamicObject(rowType);
			for (String[] s : selects) {
				row.getValues().put(s[1], value(item, s[0]));
			}
			res.add(row);
		}
		return res;
	}

	private static Object value(Item item, String path) {
		int dot = path.indexOf('.');
		String head = dot > 0 ? path.substring(0, dot) : path;
		if (item.entryRows.containsKey(head)) {
			DynamicObject row = item.entryRows.get(head);
			return dot < 0 || row == null ? null : Values.plain(row.get(path.substring(dot + 1)));
		}
		Object v = item.o.get(path);
		return v instanceof DynamicObjectCollection ? null : Values.plain(v);
	}

	private static List<Item> sortAndSlice(List<Item> items, String orderBy, int start, int limit) {
		List<String[]> order = new ArrayList<>();
		if (orderBy != null) {
			for (String part : orderBy.split(",")) {
				String[] words = part.trim().split("\\s+");
				if (!words[0].isEmpty()) {
					order.add(words);
				}
			}
		}
		if (!order.isEmpty()) {
			for (Item item : items) {
				item.keys = new Object[order.size()];
				for (int i = 0; i < order.size(); i++) {
					item.keys[i] = value(item, order.get(i)[0]);
				}
			}
			items.sort((a, b) -> {
				for (int i = 0; i < order.size(); i++) {
					int c = Values.compare(a.keys[i], b.keys[i]);
					if (c != 0) {
						return order.get(i).length > 1 && "desc".equalsIgnoreCase(order.get(i)[1]) ? -c : c;
					}
				}
				return 0;
			});
		}
		int from = Math.min(Math.max(start, 0), items.size());
		int to = limit > 0 ? Math.min(items.size(), from + limit) : items.size();
		return new ArrayList<>(items.subList(from, to));
	}
}
