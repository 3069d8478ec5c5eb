// TEMP
// Stand-in (owner h1a) for the host platform's form metadata.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {

    public List<ControlAp<?>> getItems() {
        return new ArrayList<>();
    }
}
