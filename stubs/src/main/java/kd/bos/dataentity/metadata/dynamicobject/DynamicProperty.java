// Stand-in for the host platform: a plain (value) property, with an optional type name such as "int".
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private final String typeName;

	public DynamicProperty(String name, String typeName) {
		this.name = name;
		this.typeName = typeName;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getTypeName() {
		return typeName;
	}
}
