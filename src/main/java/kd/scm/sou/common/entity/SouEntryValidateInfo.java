/*
 * Immutable pair of an inquiry entry id that may not be operated on and the comparison bill number
 * that holds it.
 */
package kd.scm.sou.common.entity;

/**
 * 询价分录的校验结果：不允许操作的分录，及其所在的比价单编号（已终止等其他原因时为空）
 */
public class SouEntryValidateInfo {

    private final Long entryId;
    private final String compareNo;

    public SouEntryValidateInfo(Long entryId, String compareNo) {
        this.entryId = entryId;
        this.compareNo = compareNo;
    }

    public Long getEntryId() {
        return entryId;
    }

    public String getCompareNo() {
        return compareNo;
    }
}
