// Stand-in for the host platform: the type of an entity, read from metadata/<entity>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
	private final Map<String, String> operations = new LinkedHashMap<>();

	public MainEntityType(String name) {
		super(name);
	}

	public DynamicObject createInstance() {
		return new DynamicObject(this);
	}

	/** Entry types by name, nested entries included. */
	public Map<String, DynamicObjectType> getAllEntities() {
		Map<String, DynamicObjectType> res = new LinkedHashMap<>();
		addEntries(this, res);
		return res;
	}

	private static void addEntries(DynamicObjectType type, Map<String, DynamicObjectType> res) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				res.put(p.getName(), ((EntryProp) p).getItemType());
				addEntries(((EntryProp) p).getItemType(), res);
			}
		}
	}

	/** Operation key to plug-in class name. */
	public Map<String, String> getOperations() {
		return operations;
	}
}
