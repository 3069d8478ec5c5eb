// Stand-in for the maker's batch fill of quote lines: the reference row and the rows it fills.
package kd.scm.soucore.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QuoteMaterialBatchInfo {
    private final DynamicObject referenceRow;
    private final List<Integer> targetRows;

    public QuoteMaterialBatchInfo(DynamicObject referenceRow, List<Integer> targetRows) {
        this.referenceRow = referenceRow;
        this.targetRows = targetRows;
    }

    public DynamicObject getReferenceRow() {
        return referenceRow;
    }

    /** Indexes of the entry rows that take the reference row's quote. */
    public List<Integer> getTargetRows() {
        return targetRows;
    }
}
