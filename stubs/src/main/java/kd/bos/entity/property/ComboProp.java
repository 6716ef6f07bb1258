// Stand-in for the host platform: a combo property with its items (value to caption).
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
	private final Map<String, String> items = new LinkedHashMap<>();

	public ComboProp(String name) {
		super(name, "combo");
	}

	public Map<String, String> getItems() {
		return items;
	}
}
