// Stand-in for the host platform's ORM: turns data-set rows into plain data objects.
package kd.bos.orm;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Copies each remaining data-set row into a plain object, then closes the data set.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** One object per row not yet read, with a property per field of the data set (the rows are read). */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("");
        dataSet.fields().forEach(field -> type.getProperties().add(new DynamicProperty(field)));
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : dataSet.rows()) {
            DynamicObject obj = new DynamicObject(type);
            obj.values().putAll(row);
            result.add(obj);
        }
        dataSet.close();
        return result;
    }
}
