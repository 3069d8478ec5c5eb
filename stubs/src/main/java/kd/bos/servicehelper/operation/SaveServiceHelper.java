// Stand-in for the host platform's save service: objects kept in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.get().save(obj);
        }
        return objs;
    }

    /** Saves the objects (each a data object of the type). */
    public static Object[] save(DynamicObjectType type, Object[] objs) {
        for (Object obj : objs) {
            Store.get().save((DynamicObject) obj);
        }
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        Store.get().save(obj);
    }
}
