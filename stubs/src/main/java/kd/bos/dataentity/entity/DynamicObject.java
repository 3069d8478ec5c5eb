// Stand-in for the host platform's data object: values kept in a map by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MultiLangTextProp;
import kd.bos.host.Store;

public class DynamicObject {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty prop = type.getProperties().get(name);
        if (prop instanceof EntryProp) {
            return getDynamicObjectCollection(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    public void set(String name, Object value) {
        if (value instanceof Enum) {
            value = value.toString();
        } else if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        } else if (value instanceof String && type.getProperties().get(name) instanceof MultiLangTextProp) {
            value = new OrmLocaleValue((String) value);
        } else if (name.endsWith("_id") && type.getProperties().get(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            String ref = name.substring(0, name.length() - 3);
            long id = toBigDecimal(value).longValue();
            DynamicObject refObj = id == 0L ? null
                    : Store.get().find(((BasedataProp) type.getProperties().get(ref)).getBaseEntityId(), id);
            values.put(ref, refObj != null || id == 0L ? refObj : value);
            return;
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        Object id = get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public int getInt(String name) {
        return toBigDecimal(get(name)).intValue();
    }

    public long getLong(String name) {
        return toBigDecimal(get(name)).longValue();
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Long) {
            return new Date((Long) v);
        }
        return v instanceof Date ? (Date) v : null;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? "" : v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject || v == null) {
            return (DynamicObject) v;
        }
        IDataEntityProperty prop = type.getProperties().get(name);
        if (prop instanceof BasedataProp && toBigDecimal(v).longValue() != 0L) {
            return Store.get().find(((BasedataProp) prop).getBaseEntityId(), toBigDecimal(v).longValue());
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        IDataEntityProperty prop = type.getProperties().get(name);
        DynamicObjectType itemType = prop instanceof EntryProp ? ((EntryProp) prop).getItemType()
                : new DynamicObjectType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        values.put(name, rows);
        return rows;
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
