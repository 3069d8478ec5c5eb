// Stand-in for the maker's entry status codes (entrystatus); toString() gives the code.
package kd.scm.common.enums;

public enum BillEntryStatusEnum {
    COMMON("A");

    private final String val;

    BillEntryStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    @Override
    public String toString() {
        return val;
    }
}
