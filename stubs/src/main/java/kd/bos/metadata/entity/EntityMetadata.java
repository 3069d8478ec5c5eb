// Stand-in for the host platform's entity metadata: the fields of metadata/<id>.json.
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Meta;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private final String id;

    public EntityMetadata(String id) {
        this.id = id;
    }

    /** The field of the header or of an entry; null if undeclared. */
    public Field<?> getFieldByKey(String key) {
        Meta meta = Meta.of(id);
        IDataEntityProperty prop = meta.getType().getAllFields().get(key);
        return prop == null ? null : Field.of(prop, meta.fieldSpec(key));
    }
}
