// Stand-in for the maker's bid status codes of sou_bidbill.bidstatus; toString() gives the code.
package kd.scm.common.enums;

public enum BidStatusEnum {
    ENROLMENT("A", "报名中"), DEADLINE("B", "报名截止"), BIDDING("C", "竞价中"), EVALUATING("D", "评标中"),
    CONFIRMED("E", "已定标"), EXECUTED("F", "已执行"), END("G", "已流标"), BEENEXAMINED("H", "已资审"),
    PAUSED("I", "已暂停");

    private final String val;
    private final String name;

    BidStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    public static BidStatusEnum fromVal(String val) {
        for (BidStatusEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return val;
    }
}
