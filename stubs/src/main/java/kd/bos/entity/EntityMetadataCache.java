// Stand-in for the host platform: entity types, read from classpath metadata/<entity>.json when first used.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.*;
import kd.bos.standin.DataLoader;

public class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	public static MainEntityType getDataEntityType(String entity) {
		return TYPES.computeIfAbsent(entity, EntityMetadataCache::read);
	}

	private static MainEntityType read(String entity) {
		MainEntityType type = new MainEntityType(entity);
		JSONObject json = DataLoader.readResource("metadata/" + entity + ".json");
		if (json != null) {
			addFields(type, json.getJSONObject("fields"));
			JSONObject ops = json.getJSONObject("operations");
			if (ops != null) {
				for (String op : ops.keySet()) {
					type.getOperations().put(op, ops.getString(op));
				}
			}
		}
		return type;
	}

	private static void addFields(DynamicObjectType type, JSONObject fields) {
		if (fields == null) {
			return;
		}
		for (String name : fields.keySet()) {
			Object def = fields.get(name);
			if (def instanceof JSONObject && ((JSONObject) def).containsKey("entry")) {
				DynamicObjectType item = new DynamicObjectType(name);
				addFields(item, ((JSONObject) def).getJSONObject("entry"));
				type.addProperty(new EntryProp(name, item));
			} else if (def instanceof JSONObject && ((JSONObject) def).containsKey("combo")) {
				JSONObject items = ((JSONObject) def).getJSONObject("combo");
				ComboProp combo = new ComboProp(name);
				for (String value : items.keySet()) {
					combo.getItems().put(value, items.getString(value));
				}
				type.addProperty(combo);
			} else if (String.valueOf(def).startsWith("ref:")) {
				type.addProperty(new BasedataProp(name, String.valueOf(def).substring(4)));
			} else {
				type.addProperty(new DynamicProperty(name, String.valueOf(def)));
			}
		}
	}
}
