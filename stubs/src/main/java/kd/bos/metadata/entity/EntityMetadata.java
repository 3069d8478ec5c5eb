// TEMP
// Stand-in (owner h1a) for the host platform's entity metadata.
package kd.bos.metadata.entity;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {

    public Field<?> getFieldByKey(String key) {
        return null;
    }
}
