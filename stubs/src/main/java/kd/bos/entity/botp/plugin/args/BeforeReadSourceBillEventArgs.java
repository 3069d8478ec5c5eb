// Stand-in for the host platform's write-back event: source fields to read.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.entity.BillEntityType;

public class BeforeReadSourceBillEventArgs {
    private final BillEntityType srcMainType;
    private final List<String> fieldKeys;

    public BeforeReadSourceBillEventArgs(BillEntityType srcMainType, List<String> fieldKeys) {
        this.srcMainType = srcMainType;
        this.fieldKeys = fieldKeys;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
