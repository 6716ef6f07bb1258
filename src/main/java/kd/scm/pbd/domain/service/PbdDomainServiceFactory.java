/*
 * Hands out domain service instances by interface class, with an optional string key to choose
 * among them. The static block registers one shared instance each of the config, mapping-builder
 * and search implementations under the key "pur" when the class loads. Callers receive these
 * singletons rather than new objects.
 */
package kd.scm.pbd.domain.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.scm.pbd.domain.service.impl.DefaultEsMappingIndexBuilderServiceImpl;
import kd.scm.pbd.domain.service.impl.EsConfigServiceImpl;
import kd.scm.pbd.domain.service.impl.EsSearchServiceImpl;

public class PbdDomainServiceFactory {

    /**
     * Nothing in this module writes to this map, so the one-argument serviceOf returns null for every
     * class unless code elsewhere registers entries.
     */
    private static final Map<Class<?>, Object> serviceMap = new ConcurrentHashMap<>();
    /**
     * Maps each interface to a map from key to instance; the inner HashMaps are filled only in the
     * static block and only read after it.
     */
    private static final Map<Class<?>, Map<String, Object>> serviceMapWithKey = new ConcurrentHashMap<>();
    private static final String REGION_PUR = "pur";

    static {
		Map<String, Object> esConfigServiceMap = new HashMap<>();
		esConfigServiceMap.put(REGION_PUR, new EsConfigServiceImpl());
		serviceMapWithKey.put(EsConfigService.class, esConfigServiceMap);
		Map<String, Object> esMappingIndexBuilderMap = new HashMap<>();
		esMappingIndexBuilderMap.put(REGION_PUR, new DefaultEsMappingIndexBuilderServiceImpl());
		serviceMapWithKey.put(EsMappingIndexsBuilderService.class, esMappingIndexBuilderMap);
		Map<String, Object> esSearchServiceMap = new HashMap<>();
		esSearchServiceMap.put(REGION_PUR, new EsSearchServiceImpl());
		serviceMapWithKey.put(EsSearchService.class, esSearchServiceMap);
	}

	public static <T> T serviceOf(Class<T> serviceClass) {
		// The unchecked cast means a wrong type only fails where the caller uses the result.
		return (T) serviceMap.get(serviceClass);
	}

    public static <T> T serviceOf(Class<T> serviceClass, String key) {
        // getOrDefault gives an empty map for an unregistered class, so the chained get returns
        // null instead of throwing; serviceOf(EsSearchService.class, "x") is null.
        return (T) serviceMapWithKey.getOrDefault(serviceClass, new HashMap<>()).get(key);
    }

}
