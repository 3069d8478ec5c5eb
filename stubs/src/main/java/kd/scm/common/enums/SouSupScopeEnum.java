// Stand-in for the maker's supplier scope codes of inquiries (supscope); toString() gives the code.
package kd.scm.common.enums;

public enum SouSupScopeEnum {
    SPECIFIED("2");

    private final String val;

    SouSupScopeEnum(String val) {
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
