// Stand-in for the host platform's entity (bill header or entry) type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private String table;

    public EntityType(String name) {
        super(name);
    }

    public String getAlias() {
        return table;
    }

    public void setAlias(String table) {
        this.table = table;
    }
}
