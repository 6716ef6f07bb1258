// Stand-in for the host platform: an entry (a list of rows of the item type).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
	private final DynamicObjectType itemType;

	public EntryProp(String name, DynamicObjectType itemType) {
		super(name, "entry");
		this.itemType = itemType;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}
}
