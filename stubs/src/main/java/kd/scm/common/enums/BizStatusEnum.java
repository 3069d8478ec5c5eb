// TEMP
// Stand-in for the maker's business status codes of sourcing bills and their rows; toString() gives the code.
package kd.scm.common.enums;

public enum BizStatusEnum {
    ENROLMENT("A"), OPENEDTHEBID("B"), CONFIRMED("C"), END("E"), PART_OPENEDTHEBID("G");

    private final String val;

    BizStatusEnum(String val) {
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
