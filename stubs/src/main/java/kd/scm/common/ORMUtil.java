// Stand-in for the maker's ORM helpers that take their filters as a map.
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.host.Meta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Params map a field to {operator -> value}; the operator "qfilter" holds a QFilter used as it is. */
public class ORMUtil {

    public static DynamicObject[] load(String entityId, String selectFields, Map<String, Map<String, Object>> params) {
        return load(entityId, selectFields, params, null);
    }

    /** Whole objects meeting the params, in the order of orderBy; entry rows keep their stored order. */
    public static DynamicObject[] load(String entityId, String selectFields, Map<String, Map<String, Object>> params,
            String orderBy) {
        return BusinessDataServiceHelper.load(entityId, selectFields, map2QFilter(params), orderBy);
    }

    public static DynamicObjectCollection queryDynamicObjectCollection(String entityId, String selectFields,
            Map<String, Map<String, Object>> params, String orderBys) {
        return QueryServiceHelper.query(entityId, selectFields, map2QFilter(params), orderBys);
    }

    /** A new object of the entity, or a new row of its entry for "entity.entry". */
    public static DynamicObject newDynamicObject(String entityOrEntry) {
        int dot = entityOrEntry.indexOf('.');
        if (dot < 0) {
            return BusinessDataServiceHelper.newDynamicObject(entityOrEntry);
        }
        String entry = entityOrEntry.substring(dot + 1);
        EntityType type = Meta.of(entityOrEntry.substring(0, dot)).getType().getAllEntities().get(entry);
        return new DynamicObject(type != null ? type : new EntityType(entry));
    }

    /** One filter per field and operator; null params give none. */
    public static QFilter[] map2QFilter(Map<String, Map<String, Object>> params) {
        List<QFilter> filters = new ArrayList<>();
        if (params != null) {
            params.forEach((field, conditions) -> conditions.forEach((op, value) -> filters
                    .add("qfilter".equals(op) ? (QFilter) value : new QFilter(field, op, value))));
        }
        return filters.toArray(new QFilter[0]);
    }
}
