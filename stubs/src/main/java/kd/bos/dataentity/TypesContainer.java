// Stand-in for the host platform: classes by name.
package kd.bos.dataentity;

public class TypesContainer {
	public static Class<?> getOrRegister(String className) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			return Class.forName(className, true, cl != null ? cl : TypesContainer.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("class not found: " + className, e);
		}
	}
}
