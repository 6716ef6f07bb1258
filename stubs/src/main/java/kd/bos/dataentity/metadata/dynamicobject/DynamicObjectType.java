// Stand-in for the host platform: an entity or entry type, its properties by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.*;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
	private final String name;
	private final Map<String, IDataEntityProperty> properties = Collections.synchronizedMap(new LinkedHashMap<>());

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public IDataEntityProperty getProperty(String name) {
		return properties.get(name);
	}

	public List<IDataEntityProperty> getProperties() {
		synchronized (properties) {
			return new ArrayList<>(properties.values());
		}
	}

	public void addProperty(IDataEntityProperty property) {
		properties.put(property.getName(), property);
	}
}
