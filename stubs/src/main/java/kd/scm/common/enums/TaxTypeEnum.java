// Stand-in for the maker's tax types of sourcing bills (taxtype); toString() gives the code.
package kd.scm.common.enums;

public enum TaxTypeEnum {
    TAXSEXPRICE_INTAX("1", "价外税（含税）"), TAXSEXPRICE_EXTAX("2", "价外税（不含税）"), TAXSINPRICE_INTAX("3", "价内税");

    private final String val;
    private final String name;

    TaxTypeEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return val;
    }
}
