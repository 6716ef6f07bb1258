// Stand-in for the host platform: calls a service of another application by name (only the stand-in's own).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.standin.IscResourceService;

public class DispatchServiceHelper {
	/**
	 * Only IscResourceService is known here; cloudId and appId serve only the error message,
	 * unlike the platform, which resolves the service by them.
	 */
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
										  Object... args) {
		Object service;
		if ("IscResourceService".equals(serviceName)) {
			service = new IscResourceService();
		} else {
			throw new IllegalArgumentException("service not found: " + cloudId + "/" + appId + "/" + serviceName);
		}
		for (Method m : service.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(service, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
							: new IllegalStateException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException("method not found: " + serviceName + "." + methodName);
	}
}
