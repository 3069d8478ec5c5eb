// Stand-in for the host platform's business data service: whole objects loaded as copies from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return load(entity, select, filters, orderBy, -1);
    }

    /**
     * The select list is ignored here, unlike on the platform, which loads only the fields that
     * the list names.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> loaded = new ArrayList<>();
        for (DynamicObject obj : Query.find(entity, filters, orderBy)) {
            if (top >= 0 && loaded.size() >= top) {
                break;
            }
            loaded.add(Store.get().copy(obj, true));
        }
        return loaded.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> loaded = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get().find(type.getName(), pk);
            if (obj != null) {
                loaded.add(obj);
            }
        }
        return loaded.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().find(entity, pk);
    }

    /**
     * The select list is ignored here, unlike on the platform, which loads only the fields that
     * the list names.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return Store.get().find(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        DynamicObject[] objs = load(entity, select, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.get().find(entity, pk);
    }

    /** The objects that meet the filters, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        Map<Object, DynamicObject> loaded = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, select, filters)) {
            loaded.put(obj.getPkValue(), obj);
        }
        return loaded;
    }

    /** The stored objects by the keys asked for (keys not found left out). */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> loaded = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get().find(entity, pk);
            if (obj != null) {
                loaded.put(pk, obj);
            }
        }
        return loaded;
    }

    /** Sets the base-data fields of the objects (and of their entry rows) to the referenced objects in the store. */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
        for (Object obj : objs) {
            if (obj instanceof DynamicObject) {
                loadReferences((DynamicObject) obj, type);
            }
        }
    }

    private static void loadReferences(DynamicObject obj, DynamicObjectType type) {
        for (IDataEntityProperty prop : type.getProperties()) {
            Object v = obj.values().get(prop.getName());
            if (prop instanceof BasedataProp && v != null) {
                DynamicObject ref = Store.get().find(((BasedataProp) prop).getBaseEntityId(),
                        v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                if (ref != null) {
                    obj.set(prop.getName(), ref);
                }
            } else if (prop instanceof EntryProp && v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    loadReferences(row, ((EntryProp) prop).getItemType());
                }
            }
        }
    }
}
