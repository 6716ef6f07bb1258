// Stand-in for the host platform: a new object with its defaults (none are declared here).
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class ParameterUtils {
	public static DynamicObject createDefaultEntity(MainEntityType type, DynamicObject object) {
		return object;
	}
}
