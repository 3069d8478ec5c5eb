// Stand-in for the maker's compare bill confirm status codes (cfmstatus); toString() gives the code.
package kd.scm.common.enums;

public enum ConfirmStatusEnum {
    UNCONFIRM("A");

    private final String val;

    ConfirmStatusEnum(String val) {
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
