// Stand-in for the maker's supplier status codes of bid bills (supentrystatus); toString() gives the code.
package kd.scm.common.enums;

public enum SupBidStatusEnum {
    BEEXAMINING("B"), BEENEXAMINED("C"), WINTHEBID("F"), FAILTHEBID("G");

    private final String val;

    SupBidStatusEnum(String val) {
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
