// Stand-in for the host platform: a data row whose properties are kept by name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.EntityStore;
import kd.bos.standin.Values;

public class DynamicObject implements JSONAware {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type != null ? type : new DynamicObjectType("dynamic");
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	/** The stored values by name; a reference holds its object or, until first read, its pk. */
	public Map<String, Object> getValues() {
		return values;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public Object get(String name) {
		if (values.containsKey(name)) {
			return resolve(name);
		}
		if (type.getProperty(name) instanceof EntryProp) {
			return getDynamicObjectCollection(name);
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			String head = name.substring(0, dot);
			String rest = name.substring(dot + 1);
			if ("id".equals(rest) && isRef(head) && !(values.get(head) instanceof DynamicObject)) {
				return values.get(head);
			}
			Object v = get(head);
			return v instanceof DynamicObject ? ((DynamicObject) v).get(rest) : null;
		}
		if (name.endsWith("_id") && isRef(name.substring(0, name.length() - 3))) {
			Object v = values.get(name.substring(0, name.length() - 3));
			return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
		}
		// An unknown name gives null here, unlike the platform, which throws.
		return null;
	}

	private boolean isRef(String name) {
		return type.getProperty(name) instanceof BasedataProp || values.get(name) instanceof DynamicObject;
	}

	private Object resolve(String name) {
		Object v = values.get(name);
		IDataEntityProperty p = type.getProperty(name);
		if (v == null || v instanceof DynamicObject || !(p instanceof BasedataProp)) {
			return v;
		}
		if (Values.blankPk(v)) {
			return null;
		}
		DynamicObject ref = EntityStore.load(((BasedataProp) p).getBaseEntityId(), v);
		if (ref != null) {
			values.put(name, ref);
		}
		return ref;
	}

	/**
	 * An undeclared name is stored here, not rejected as the platform does.
	 */
	public void set(String name, Object value) {
		IDataEntityProperty p = type.getProperty(name);
		if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
			values.put(name.substring(0, name.length() - 3), value);
			return;
		}
		if (p == null && value instanceof DynamicObject && ((DynamicObject) value).type instanceof MainEntityType) {
			type.addProperty(new BasedataProp(name, ((DynamicObject) value).type.getName()));
		} else if (p == null && value instanceof DynamicObjectCollection) {
			type.addProperty(new EntryProp(name, ((DynamicObjectCollection) value).getDynamicObjectType()));
		}
		values.put(name, value);
	}

	public String getString(String name) {
		Object v = Values.plain(get(name));
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v == null ? null : v.toString();
	}

	public long getLong(String name) {
		return Values.toLong(get(name));
	}

	public int getInt(String name) {
		return (int) Values.toLong(get(name));
	}

	public boolean getBoolean(String name) {
		return Values.bool(get(name));
	}

	public BigDecimal getBigDecimal(String name) {
		return TypeUtils.castToBigDecimal(Values.plain(get(name)));
	}

	public Date getDate(String name) {
		return TypeUtils.castToDate(Values.plain(get(name)));
	}

	public DynamicObject getDynamicObject(String name) {
		Object v = get(name);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public LocaleString getLocaleString(String name) {
		Object v = get(name);
		if (v instanceof LocaleString) {
			return (LocaleString) v;
		}
		return v == null ? new LocaleString() : new LocaleString(v.toString());
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = values.get(name);
		if (v instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) v;
		}
		int dot = name.indexOf('.');
		if (dot > 0 && v == null) {
			Object head = get(name.substring(0, dot));
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).getDynamicObjectCollection(name.substring(dot + 1));
			}
			return new DynamicObjectCollection(new DynamicObjectType(name.substring(dot + 1)));
		}
		IDataEntityProperty p = type.getProperty(name);
		DynamicObjectCollection c = new DynamicObjectCollection(
				p instanceof EntryProp ? ((EntryProp) p).getItemType() : new DynamicObjectType(name));
		set(name, c);
		return c;
	}

	@Override
	public String toJSONString() {
		return JSON.toJSONString(Values.printable(this));
	}

	@Override
	public String toString() {
		return type.getName() + toJSONString();
	}
}
