// TEMP
// Stand-in (owner h1a) for the host platform's field metadata.
package kd.bos.metadata.entity.commonfield;

public class Field<T> {

    public String getKey() {
        return null;
    }
}
