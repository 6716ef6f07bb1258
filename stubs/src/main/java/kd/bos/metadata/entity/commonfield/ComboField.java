// Stand-in for the host platform: a combo field and its items.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field<String> {
	private final List<ComboItem> items;

	public ComboField(String key, List<ComboItem> items) {
		super(key);
		this.items = items;
	}

	public List<ComboItem> getItems() {
		return items;
	}
}
