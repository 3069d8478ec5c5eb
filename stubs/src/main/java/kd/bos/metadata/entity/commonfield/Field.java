// TEMP
package kd.bos.metadata.entity.commonfield;

public class Field<T> {
    public String getKey() {
        return null;
    }

    public void setMustInput(boolean mustInput) {
    }
}
