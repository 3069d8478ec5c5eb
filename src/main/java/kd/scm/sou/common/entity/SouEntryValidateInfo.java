// TEMP
package kd.scm.sou.common.entity;

public class SouEntryValidateInfo {
    public void setEntryId(Long entryId) {
    }

    public void setEntryBizStatus(String entryBizStatus) {
    }

    public void setCompareNo(String compareNo) {
    }
}
