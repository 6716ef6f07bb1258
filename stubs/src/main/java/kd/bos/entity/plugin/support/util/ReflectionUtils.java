// Stand-in for the host platform: reflection helpers.
package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Constructor;

public class ReflectionUtils {
	public static <T> Constructor<T> accessibleConstructor(Class<T> type, Class<?>... parameterTypes)
			throws NoSuchMethodException {
		Constructor<T> c = type.getDeclaredConstructor(parameterTypes);
		c.setAccessible(true);
		return c;
	}
}
