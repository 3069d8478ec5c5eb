// Stand-in for the maker's org view types (numbers of the org views); toString() gives the code.
package kd.scm.common.enums;

public enum OrgTypeEnum {
    PURCHASE("02"), ACCOUNTING("10");

    private final String val;

    OrgTypeEnum(String val) {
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
