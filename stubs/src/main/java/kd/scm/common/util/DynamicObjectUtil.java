// Stand-in for the maker's data object helpers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.host.Meta;

public class DynamicObjectUtil {

    public static List<Long> array2ListId(DynamicObject[] objs, String idKey) {
        List<Long> ids = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            ids.add(obj.getLong(idKey));
        }
        return ids;
    }

    /** The ids held by the field of the rows (a reference or an id), unset ones left out. */
    public static List<Long> col2ListId(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long id = DynamicObject.toBigDecimal(row.get(field)).longValue();
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * The select list of the entity's header: id and the fields its metadata declares. The flag is kept for the
     * callers; the store loads whole objects whatever the list.
     */
    public static String getSelectfields(String entityId, boolean flag) {
        List<String> fields = getEntryentityProperties(Meta.of(entityId).getType());
        fields.remove("id");
        fields.add(0, "id");
        return String.join(",", fields);
    }

    /** The select list with the entry's id and declared fields added as "entry.field". */
    public static String getEntrySelectfields(String selectFields, String entityId, String entryKey, boolean flag) {
        StringBuilder select = new StringBuilder(selectFields).append(',').append(entryKey).append(".id");
        EntityType entry = Meta.of(entityId).getType().getAllEntities().get(entryKey);
        if (entry != null) {
            for (String field : getEntryentityProperties(entry)) {
                if (!"id".equals(field)) {
                    select.append(',').append(entryKey).append('.').append(field);
                }
            }
        }
        return select.toString();
    }

    /** The names of the type's declared fields (entries left out). */
    public static List<String> getEntryentityProperties(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!(prop instanceof EntryProp)) {
                names.add(prop.getName());
            }
        }
        return names;
    }

    /** The names of the declared fields of the model's entry. */
    public static List<String> getEntryentityProperties(IDataModel model, String entryKey) {
        EntityType entry = model.getDataEntityType().getAllEntities().get(entryKey);
        return entry == null ? new ArrayList<>() : getEntryentityProperties(entry);
    }

    /** Property name -> value of the object's values, entries left out. */
    public static Map<String, Object> plainObject2Map(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        obj.values().forEach((name, value) -> {
            if (!(value instanceof DynamicObjectCollection)) {
                map.put(name, value);
            }
        });
        return map;
    }

    /** Column -> value of a query row, as a query gives it: a reference by its id. */
    public static Map<String, Object> object2MapByQuery(DynamicObject row) {
        Map<String, Object> map = plainObject2Map(row);
        map.replaceAll((name, value) -> value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        return map;
    }

    /** The keys of the field controls in the panel and in the panels it holds. */
    public static List<String> getContainerProperties(Container panel) {
        List<String> keys = new ArrayList<>();
        if (panel != null) {
            for (Control item : panel.getItems()) {
                if (item instanceof Container) {
                    keys.addAll(getContainerProperties((Container) item));
                } else {
                    keys.add(item.getKey());
                }
            }
        }
        return keys;
    }
}
