// Host stand-in: the one in-memory store behind every data helper, with what a run can read back.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {
    private static Store current = new Store();

    private final Map<String, LinkedHashMap<Long, DynamicObject>> data = new HashMap<>();
    /** Ids are long, beyond the int range, as the platform's are. */
    private final AtomicLong ids = new AtomicLong(1000000000000L);
    /** Operations run through the operation service: key, entity, ids, option variables. */
    public final List<Map<String, Object>> operations = new ArrayList<>();
    /** Messages sent to users, and service calls dispatched to other modules. */
    public final List<Map<String, Object>> messages = new ArrayList<>();
    public final List<Map<String, Object>> dispatched = new ArrayList<>();
    /** Values written back per link, so that a later write-back writes only the change. */
    public final Map<String, BigDecimal> writtenBack = new HashMap<>();
    /** The host file store: content by url (FileService.upload/download). */
    public final Map<String, byte[]> files = new HashMap<>();
    /** Data locks held: entity|pk|group -> user id (MutexHelper, DataMutex). */
    public final Map<String, String> locks = new HashMap<>();

    public static Store get() {
        return current;
    }

    /** Starts from an empty store. */
    public static void reset() {
        current = new Store();
    }

    public static String lockKey(String entity, Object pk, String groupId) {
        return entity.toLowerCase() + "|" + pk + "|" + groupId;
    }

    /** Where an entity's objects are kept: under the entity its metadata's "dataOf" names (forms of one table). */
    private static String key(String entity) {
        String dataOf = Meta.of(entity).getJson().getString("dataOf");
        return (dataOf != null ? dataOf : entity).toLowerCase();
    }

    public long genId() {
        return ids.incrementAndGet();
    }

    /** Gives the object and its entry rows ids where they have none (a declared masterid too), and keeps a copy. */
    public synchronized void save(DynamicObject obj) {
        assignIds(obj);
        data.computeIfAbsent(key(obj.getDataEntityType().getName()), k -> new LinkedHashMap<>())
                .put(obj.getLong("id"), copy(obj, false));
    }

    private void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", genId());
        }
        if (obj.get("masterid") == null && obj.getDataEntityType().getProperties().containsKey("masterid")) {
            obj.set("masterid", obj.getPkValue()); // base data with a master id is its own master until given one
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                    row.set("seq", seq++);
                }
            }
        }
    }

    public synchronized boolean delete(String entity, Object id) {
        LinkedHashMap<Long, DynamicObject> rows = data.get(key(entity));
        return rows != null && rows.remove(DynamicObject.toBigDecimal(id).longValue()) != null;
    }

    /** A copy of the stored object, its references read fresh from the store; null if absent. */
    public synchronized DynamicObject find(String entity, Object id) {
        DynamicObject stored = stored(entity, id);
        return stored == null ? null : copy(stored, true);
    }

    /** The stored object itself, for the stand-in's own reads. */
    public synchronized DynamicObject stored(String entity, Object id) {
        Map<Long, DynamicObject> rows = objects(entity);
        return rows == null || id == null ? null : rows.get(DynamicObject.toBigDecimal(id).longValue());
    }

    public synchronized Collection<DynamicObject> all(String entity) {
        Map<Long, DynamicObject> rows = objects(entity);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    /** The stored objects by id; of an entry entity (metadata "entryOf": "bill.entry") the rows of that entry. */
    private Map<Long, DynamicObject> objects(String entity) {
        String entryOf = Meta.of(entity).getJson().getString("entryOf");
        if (entryOf == null) {
            return data.get(key(entity));
        }
        String[] billEntry = entryOf.split("\\.");
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject bill : all(billEntry[0])) {
            Object entry = bill.values().get(billEntry[1]);
            for (DynamicObject row : entry instanceof DynamicObjectCollection ? (DynamicObjectCollection) entry
                    : new ArrayList<DynamicObject>()) {
                rows.put(row.getLong("id"), row);
            }
        }
        return rows;
    }

    public synchronized Collection<String> entities() {
        return new ArrayList<>(data.keySet());
    }

    /** A copy of the stored data (objects and written-back values), for {@link #restore}. */
    public synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> objects = new HashMap<>();
        data.forEach((entity, rows) -> {
            LinkedHashMap<Long, DynamicObject> copies = new LinkedHashMap<>();
            rows.forEach((id, obj) -> copies.put(id, copy(obj, false)));
            objects.put(entity, copies);
        });
        return new Object[] { objects, new HashMap<>(writtenBack) };
    }

    /** Puts the stored data back as a snapshot kept it; ids, records, files and locks stay. */
    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        Object[] kept = (Object[]) snapshot;
        data.clear();
        data.putAll((Map<String, LinkedHashMap<Long, DynamicObject>>) kept[0]);
        writtenBack.clear();
        writtenBack.putAll((Map<String, BigDecimal>) kept[1]);
    }

    /** A deep copy; with resolve, references to stored objects are read fresh from the store. */
    public DynamicObject copy(DynamicObject src, boolean resolve) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    rowsCopy.add(copy(row, resolve));
                }
                v = rowsCopy;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject fresh = resolve ? stored(ref.getDataEntityType().getName(), ref.getPkValue()) : null;
                v = copy(fresh != null ? fresh : ref, false);
            }
            copy.values().put(e.getKey(), v);
        }
        return copy;
    }

    /** A new object of the entity's declared type. */
    public static DynamicObject newObject(String entity) {
        return new DynamicObject(type(entity));
    }

    public static DynamicObjectType type(String entity) {
        return Meta.of(entity).getType();
    }
}
