// Stand-in for the host platform: a reference to a row of another entity, kept as its pk.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
	private final String baseEntityId;

	public BasedataProp(String name, String baseEntityId) {
		super(name, "ref:" + baseEntityId);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}
}
