// Stand-in for the host platform: a field view of an entity type.
package kd.bos.metadata.entity;

import java.util.*;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.*;

public class EntityMetadata {
	private final MainEntityType type;

	public EntityMetadata(MainEntityType type) {
		this.type = type;
	}

	/** The field of that key on the entity or any of its entries; null when none declares it. */
	public Field<?> getFieldByKey(String key) {
		IDataEntityProperty p = type.getProperty(key);
		for (DynamicObjectType entry : type.getAllEntities().values()) {
			if (p == null) {
				p = entry.getProperty(key);
			}
		}
		if (p instanceof BasedataProp) {
			return new BasedataField(key, ((BasedataProp) p).getBaseEntityId());
		}
		if (p instanceof ComboProp) {
			List<ComboItem> items = new ArrayList<>();
			for (Map.Entry<String, String> e : ((ComboProp) p).getItems().entrySet()) {
				items.add(new ComboItem(new LocaleString(e.getValue()), e.getKey()));
			}
			return new ComboField(key, items);
		}
		return p == null ? null : new Field<Object>(key);
	}
}
