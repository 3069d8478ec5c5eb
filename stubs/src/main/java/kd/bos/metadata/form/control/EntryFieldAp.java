// TEMP
// Stand-in (owner h1a) for the host platform's entry field control metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<EntryFieldAp> {

    public Field<?> getField() {
        return null;
    }
}
