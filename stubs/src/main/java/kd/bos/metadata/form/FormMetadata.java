// TEMP
package kd.bos.metadata.form;

import java.util.List;

public class FormMetadata {
    public List<ControlAp<?>> getItems() {
        return null;
    }
}
