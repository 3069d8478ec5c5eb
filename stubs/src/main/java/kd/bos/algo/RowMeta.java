// Stand-in for the host platform's data-set row description: the field names.
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final List<String> fields;

    public RowMeta(List<String> fields) {
        this.fields = fields;
    }

    public String[] getFieldNames() {
        return fields.toArray(new String[0]);
    }
}
