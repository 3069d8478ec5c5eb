// Stand-in for the maker's supplier status codes of inquiry supplier rows; toString() gives the code.
package kd.scm.common.enums;

public enum SupInquiryStatusEnum {
    NOTQUOTEDPRICE("C");

    private final String val;

    SupInquiryStatusEnum(String val) {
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
