// Stand-in for the host platform's data-set row: values by field name or alias.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public Long getLong(String name) {
        Object v = values.get(name);
        return v == null ? null : DynamicObject.toBigDecimal(v).longValue();
    }

    public Integer getInteger(String name) {
        Object v = values.get(name);
        return v == null ? null : DynamicObject.toBigDecimal(v).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = values.get(name);
        return v == null ? null : DynamicObject.toBigDecimal(v);
    }

    public Boolean getBoolean(String name) {
        Object v = values.get(name);
        return v == null ? null : DynamicObject.toBoolean(v);
    }

    public Date getDate(String name) {
        Object v = values.get(name);
        return v instanceof Date ? (Date) v : null;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
