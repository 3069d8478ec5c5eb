// Stand-in for the host platform's property list of an entity type, looked up by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private transient IDataEntityType parent;

    public DataEntityPropertyCollection() {
    }

    public DataEntityPropertyCollection(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The type whose properties these are. */
    public IDataEntityType getParent() {
        return parent;
    }

    /** A base-data property "x" also holds its id as "x_id". */
    public boolean containsKey(String name) {
        return get(name) != null
                || name.endsWith("_id") && get(name.substring(0, name.length() - 3)) instanceof BasedataProp;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty prop : this) {
            if (prop.getName().equals(name)) {
                return prop;
            }
        }
        return null;
    }

    public List<IDataEntityProperty> getComplexProperties(boolean withCollections) {
        return stream().filter(p -> p instanceof BasedataProp || (withCollections && p instanceof EntryProp))
                .collect(Collectors.toList());
    }
}
