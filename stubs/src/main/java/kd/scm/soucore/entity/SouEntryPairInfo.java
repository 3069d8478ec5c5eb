// Stand-in for the maker's pair of a source bill entry and the target bill entry made from it.
package kd.scm.soucore.entity;

public class SouEntryPairInfo {
    private final Long sourceBillId;
    private final Long sourceEntryId;
    private final Long targetBillId;
    private final Long targetEntryId;

    public SouEntryPairInfo(Long sourceBillId, Long sourceEntryId, Long targetBillId, Long targetEntryId) {
        this.sourceBillId = sourceBillId;
        this.sourceEntryId = sourceEntryId;
        this.targetBillId = targetBillId;
        this.targetEntryId = targetEntryId;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public Long getTargetEntryId() {
        return targetEntryId;
    }
}
