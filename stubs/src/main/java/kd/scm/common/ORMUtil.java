// TEMP stand-in for the maker's map-parameter ORM helpers (h2 writes it).
package kd.scm.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORMUtil {

    public static DynamicObjectCollection queryDynamicObjectCollection(String entityId, String selectFields,
            Map<String, Map<String, Object>> params, String orderBys) {
        return new DynamicObjectCollection();
    }
}
