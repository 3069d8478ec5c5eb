// Stand-in for the host platform's write-back event: the values a target row writes to its source rows.
package kd.bos.entity.botp.plugin.args;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.runtime.BFRowId;

public class AfterCalcWriteValueEventArgs {
    private final WriteBackRuleElement rule;
    private final DynamicObject activeRow;
    private final Map<BFRowId, BigDecimal> srcRowVal;

    public AfterCalcWriteValueEventArgs(WriteBackRuleElement rule, DynamicObject activeRow,
            Map<BFRowId, BigDecimal> srcRowVal) {
        this.rule = rule;
        this.activeRow = activeRow;
        this.srcRowVal = srcRowVal;
    }

    public WriteBackRuleElement getRule() {
        return rule;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public Map<BFRowId, BigDecimal> getSrcRowVal() {
        return srcRowVal;
    }
}
