// Stand-in for the host platform: reads data files {"<entity>": [rows]} into the store.
package kd.bos.standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import com.alibaba.fastjson.*;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class DataLoader {
	private DataLoader() {
	}

	/** Loads a data file, given as a file path or a classpath resource. */
	public static void load(String fileOrResource) {
		try {
			File file = new File(fileOrResource);
			String text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
					: readText(fileOrResource);
			if (text == null) {
				throw new IllegalArgumentException("data file not found: " + fileOrResource);
			}
			load(JSON.parseObject(text, Feature.OrderedField));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void load(JSONObject data) {
		for (String entity : data.keySet()) {
			JSONArray rows = data.getJSONArray(entity);
			for (int i = 0; i < rows.size(); i++) {
				EntityStore.put(fromJson(EntityMetadataCache.getDataEntityType(entity), rows.getJSONObject(i)), false);
			}
		}
	}

	static void loadPreinstalled(String entity) {
		JSONObject data = readResource("data/" + entity + ".json");
		if (data != null) {
			load(data);
		}
	}

	public static JSONObject readResource(String name) {
		String text = readText(name);
		return text == null ? null : JSON.parseObject(text, Feature.OrderedField);
	}

	private static String readText(String name) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		InputStream in = cl == null ? null : cl.getResourceAsStream(name);
		if (in == null) {
			in = DataLoader.class.getClassLoader().getResourceAsStream(name);
		}
		if (in == null) {
			return null;
		}
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static DynamicObject fromJson(DynamicObjectType type, JSONObject row) {
		DynamicObject o = new DynamicObject(type);
		for (Map.Entry<String, Object> e : row.entrySet()) {
			String name = e.getKey();
			Object v = e.getValue();
			IDataEntityProperty p = type.getProperty(name);
			if (v instanceof JSONArray && (p instanceof EntryProp
					|| p == null && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject)) {
				DynamicObjectCollection c = new DynamicObjectCollection(
						p instanceof EntryProp ? ((EntryProp) p).getItemType() : new DynamicObjectType(name));
				for (int i = 0; i < ((JSONArray) v).size(); i++) {
					c.add(fromJson(c.getDynamicObjectType(), ((JSONArray) v).getJSONObject(i)));
				}
				o.set(name, c);
			} else if ("id".equals(name) || p instanceof BasedataProp) {
				o.set(name, Values.normPk(v));
			} else {
				o.set(name, cast(p, v));
			}
		}
		return o;
	}

	private static Object cast(IDataEntityProperty p, Object v) {
		String t = p instanceof DynamicProperty ? ((DynamicProperty) p).getTypeName() : "";
		switch (t) {
			case "int":
				return TypeUtils.castToInt(v);
			case "long":
				return TypeUtils.castToLong(v);
			case "decimal":
				return TypeUtils.castToBigDecimal(v);
			case "date":
			case "datetime":
				return TypeUtils.castToDate(v);
			case "bool":
			case "boolean":
				return v == null ? null : Values.bool(v);
			case "string":
				return v == null ? null : v.toString();
			default:
				return v;
		}
	}
}
