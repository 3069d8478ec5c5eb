// TEMP
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field<Object> {
    public List<ComboItem> getItems() {
        return null;
    }
}
