// Stand-in for the maker's inquiry open types (sou_inquiry.opentype); toString() gives the code.
package kd.scm.common.enums;

public enum SouOpenTypeEnum {
    VISIBLE_AUTOOPEN("1"), INVISIBLE_AUTOOPEN("2"), INVISIBLE_MANUALOPEN("3");

    private final String val;

    SouOpenTypeEnum(String val) {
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
