// Stand-in for the host platform: a text kept per language.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

public class LocaleString implements JSONAware {
	private final Map<String, String> values = new LinkedHashMap<>();

	public LocaleString() {
	}

	public LocaleString(String value) {
		values.put("zh_CN", value);
	}

	public LocaleString(String lang, String value) {
		values.put(lang, value);
	}

	/**
	 * Reads zh_CN here; the platform reads the current language.
	 */
	public String getLocaleValue() {
		String v = values.get("zh_CN");
		return v == null && !values.isEmpty() ? values.values().iterator().next() : v;
	}

	public String getLocaleValue_zh_CN() {
		return values.get("zh_CN");
	}

	public void setLocaleValue(String value) {
		values.put("zh_CN", value);
	}

	@Override
	public String toJSONString() {
		return JSON.toJSONString(getLocaleValue());
	}

	@Override
	public String toString() {
		return String.valueOf(getLocaleValue());
	}
}
