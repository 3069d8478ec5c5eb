// Stand-in for the host platform's form data model: the form's data object, its entries and current rows;
// a changed value fires the view's property-changed event and row changes fire the row events.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MultiLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.host.ModelListener;
import kd.bos.host.Query;
import kd.bos.host.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    protected final MainEntityType type;
    protected DynamicObject dataEntity;
    private ModelListener listener;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setListener(ModelListener listener) {
        this.listener = listener;
    }

    /**
     * This stub only swaps in a blank object and clears the current rows: it fills no default
     * values and fires no event, unlike the platform, which applies field defaults and raises the
     * plugins' afterCreateNewData event.
     */
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        currentRows.clear();
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    private boolean firing() {
        return initDepth == 0 && listener != null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored here and the same object comes back either way, unlike the
     * platform, where passing true makes sure the entry rows are loaded into the returned object.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The entries from the header down to the one holding the field or entry (empty: the header). */
    private List<String> path(String name) {
        String key = name.endsWith("_id") ? name.substring(0, name.length() - 3) : name;
        List<String> path = new ArrayList<>();
        if (find(type, key, path)) {
            return path;
        }
        return path;
    }

    private static boolean find(EntityType entity, String key, List<String> path) {
        for (IDataEntityProperty prop : entity.getProperties()) {
            if (prop instanceof EntryProp) {
                path.add(prop.getName());
                if (prop.getName().equals(key) || find(((EntryProp) prop).getItemType(), key, path)) {
                    if (prop.getName().equals(key)) {
                        path.remove(path.size() - 1);
                    }
                    return true;
                }
                path.remove(path.size() - 1);
            } else if (prop.getName().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** Path of a field read with a row: its declared entry, or the form's only entry. */
    private List<String> rowPath(String name) {
        List<String> path = path(name);
        if (path.isEmpty() && !isEntry(name)) {
            List<String> entries = new ArrayList<>();
            for (IDataEntityProperty prop : type.getProperties()) {
                if (prop instanceof EntryProp) {
                    entries.add(prop.getName());
                }
            }
            if (entries.size() == 1) {
                path.add(entries.get(0));
            }
        }
        return path;
    }

    private boolean isEntry(String name) {
        return type.getAllEntities().containsKey(name) && !name.equals(type.getName());
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty prop = type.getAllFields().get(name);
        if (prop == null) {
            for (EntityType entity : type.getAllEntities().values()) {
                if (entity.getProperties().get(name) != null) {
                    return entity.getProperties().get(name);
                }
            }
        }
        return prop != null ? prop : new DynamicProperty(name);
    }

    /** The object that holds the field at the row (and parent row) given; null if there is none. */
    private DynamicObject holder(String name, int row, int parentRow) {
        List<String> path = row < 0 && parentRow < 0 ? path(name) : rowPath(name);
        DynamicObject obj = dataEntity;
        for (int i = 0; i < path.size(); i++) {
            String entry = path.get(i);
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
            boolean last = i == path.size() - 1;
            int index = last && row >= 0 ? row
                    : !last && i == path.size() - 2 && parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(entry);
            if (index < 0 || index >= rows.size()) {
                return null;
            }
            obj = rows.get(index);
        }
        return obj;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        return getValue(name, row, -1);
    }

    @Override
    public Object getValue(String name, int row, int parentRow) {
        DynamicObject holder = holder(name, row, parentRow);
        if (holder == null) {
            return null;
        }
        IDataEntityProperty prop = getProperty(name);
        if (prop instanceof BasedataProp) {
            return holder.getDynamicObject(name);
        }
        if (prop instanceof EntryProp) {
            return holder.getDynamicObjectCollection(name);
        }
        if (prop instanceof DecimalProp) {
            return holder.getBigDecimal(name);
        }
        if (prop instanceof BooleanProp) {
            return holder.getBoolean(name);
        }
        if (prop instanceof TextProp && !(prop instanceof MultiLangTextProp) && holder.get(name) == null) {
            return "";
        }
        return holder.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        setValue(name, value, row, -1);
    }

    @Override
    public void setValue(String name, Object value, int row, int parentRow) {
        DynamicObject holder = holder(name, row, parentRow);
        if (holder == null) {
            return;
        }
        String field = name;
        IDataEntityProperty prop = getProperty(name);
        if (name.endsWith("_id") && getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            field = name.substring(0, name.length() - 3);
            prop = getProperty(field);
        }
        Object newValue = convert(prop, value);
        Object oldValue = prop instanceof BasedataProp ? holder.getDynamicObject(field) : holder.get(field);
        holder.set(field, newValue);
        dataChanged = true;
        if (firing() && !same(oldValue, newValue)) {
            int rowIndex = holder == dataEntity ? -1 : ((DynamicObjectCollection) parentCollection(holder)).indexOf(holder);
            listener.propertyChanged(new PropertyChangedArgs(prop,
                    new ChangeData[] { new ChangeData(holder, rowIndex, parentRow, oldValue, newValue) }));
        }
    }

    private Object parentCollection(DynamicObject row) {
        DynamicObject parent = (DynamicObject) row.getParent();
        for (Object v : parent.values().values()) {
            if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).contains(row)) {
                return v;
            }
        }
        return new DynamicObjectCollection();
    }

    private static Object convert(IDataEntityProperty prop, Object value) {
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            long id = DynamicObject.toBigDecimal(value).longValue();
            if (id == 0L) {
                return null;
            }
            String entity = ((BasedataProp) prop).getBaseEntityId();
            DynamicObject ref = Store.get().find(entity, id);
            if (ref == null) {
                ref = Store.newObject(entity);
                ref.set("id", id);
            }
            return ref;
        }
        if (prop instanceof DecimalProp && value != null && !(value instanceof BigDecimal)) {
            return DynamicObject.toBigDecimal(value);
        }
        if (prop instanceof BooleanProp && value != null && !(value instanceof Boolean)) {
            return DynamicObject.toBoolean(value);
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof DynamicObject || b instanceof DynamicObject || a instanceof BigDecimal || a instanceof Date) {
            return Query.equalValues(a, b);
        }
        return a.equals(b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        List<String> path = path(entry);
        DynamicObject obj = dataEntity;
        for (String parent : path) {
            int index = getEntryCurrentRowIndex(parent);
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(parent);
            if (index < 0 || index >= rows.size()) {
                return new DynamicObjectCollection(entryType(entry), null);
            }
            obj = rows.get(index);
        }
        return obj.getDynamicObjectCollection(entry);
    }

    private DynamicObjectType entryType(String entry) {
        EntityType t = type.getAllEntities().get(entry);
        return t != null ? t : new EntityType(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry);
        if (row != null) {
            return row;
        }
        return getEntryEntityQuietly(entry).isEmpty() ? -1 : 0;
    }

    private DynamicObjectCollection getEntryEntityQuietly(String entry) {
        List<String> path = path(entry);
        DynamicObject obj = dataEntity;
        for (String parent : path) {
            Integer index = currentRows.get(parent);
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(parent);
            int i = index == null ? 0 : index;
            if (i < 0 || i >= rows.size()) {
                return new DynamicObjectCollection();
            }
            obj = rows.get(i);
        }
        return obj.getDynamicObjectCollection(entry);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return insertEntryRow(entry, getEntryRowCount(entry));
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, newRow);
        currentRows.put(entry, index);
        dataChanged = true;
        if (firing()) {
            listener.afterAddRow(new AfterAddRowEventArgs(entryProp(entry),
                    new RowDataEntity[] { new RowDataEntity(index, newRow) }));
        }
        return index;
    }

    /** Adds rows with the values given (numbered in seq), without events. */
    public void batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (Map<String, Object> values : setter.getRows()) {
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            rows.add(newRow);
            newRow.set("seq", rows.size());
            for (Map.Entry<String, Object> v : values.entrySet()) {
                IDataEntityProperty prop = getProperty(v.getKey());
                newRow.set(v.getKey(), convert(prop, v.getValue()));
            }
        }
        dataChanged = true;
    }

    public EntryProp entryProp(String entry) {
        for (EntityType entity : type.getAllEntities().values()) {
            IDataEntityProperty prop = entity.getProperties().get(entry);
            if (prop instanceof EntryProp) {
                return (EntryProp) prop;
            }
        }
        return new EntryProp(entry, new EntityType(entry));
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] { row });
    }

    public void deleteEntryRows(String entry, int[] rowIndexs) {
        if (firing()) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entry), rowIndexs);
            listener.beforeDeleteRow(before);
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] sorted = rowIndexs.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        currentRows.put(entry, rows.isEmpty() ? -1 : Math.min(getEntryCurrentRowIndex(entry), rows.size() - 1));
        dataChanged = true;
        if (firing()) {
            listener.afterDeleteRow(new AfterDeleteRowEventArgs(entryProp(entry), rowIndexs));
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.put(entry, -1);
        dataChanged = true;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /**
     * The body is empty in this stub, unlike the platform, where this call writes the model's
     * current data back to the page cache so that changes made directly on the data object are
     * kept.
     */
    @Override
    public void updateCache() {
    }

    /** References of the objects given, read fresh from the store. */
    public void fillReferenceData(DynamicObject[] objs, DynamicObjectType type) {
        for (int i = 0; i < objs.length; i++) {
            objs[i].values().replaceAll((k, v) -> {
                if (v instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) v;
                    DynamicObject fresh = Store.get().find(ref.getDataEntityType().getName(), ref.getPkValue());
                    return fresh != null ? fresh : v;
                }
                return v;
            });
        }
    }
}
