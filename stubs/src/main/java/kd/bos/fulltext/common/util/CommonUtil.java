// Stand-in for the host platform: search-index settings and index-name prefix per region.
package kd.bos.fulltext.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonUtil {
	public static Map<String, Object> getIndexSettings(String region) {
		Map<String, Object> settings = new LinkedHashMap<>();
		settings.put("number_of_shards", 1);
		settings.put("number_of_replicas", 0);
		return settings;
	}

	public static String getIndexNamePrefix(String region) {
		return ("scm_" + region).toLowerCase();
	}
}
