// Stand-in for the host platform's entry-grid column metadata: a control showing an entry field.
package kd.bos.metadata.form.control;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<EntryFieldAp> {
    private final Field<?> field;

    public EntryFieldAp(String entryKey, Field<?> field, JSONObject declared) {
        super(field.getKey(), entryKey, field.getName(), declared);
        this.field = field;
    }

    public Field<?> getField() {
        return field;
    }
}
