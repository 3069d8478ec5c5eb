// TEMP
package kd.scm.soucore.entity;

public class SouEntryPairInfo {
    public SouEntryPairInfo(Long targetBillId, Long targetEntryId) {
    }
}
