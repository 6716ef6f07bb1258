// Stand-in for the host platform: a reference field of entity metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<Object> {
	private final String baseEntityId;

	public BasedataField(String key, String baseEntityId) {
		super(key);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}
}
