// Stand-in for the host platform's base-data (reference) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Meta;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The referenced entity's number property ("number"). */
    public IDataEntityProperty getNumbProp() {
        return baseProperty("number");
    }

    /** The referenced entity's display property ("name"). */
    public IDataEntityProperty getDispProp() {
        return baseProperty("name");
    }

    private IDataEntityProperty baseProperty(String name) {
        IDataEntityProperty prop = baseEntityId.isEmpty() ? null
                : Meta.of(baseEntityId).getType().getProperties().get(name);
        return prop != null ? prop : new DynamicProperty(name);
    }
}
