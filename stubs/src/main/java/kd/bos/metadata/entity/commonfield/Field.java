// Stand-in for the host platform: a field of entity metadata.
package kd.bos.metadata.entity.commonfield;

public class Field<T> {
	private final String key;

	public Field(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
