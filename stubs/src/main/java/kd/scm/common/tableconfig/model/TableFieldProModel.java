// Stand-in for the maker's table-config field: a property path with its caption and number kind.
package kd.scm.common.tableconfig.model;

public class TableFieldProModel {
    private final String field;
    private final String name;
    /** "price" or "amount" take the precision of the row's currency; anything else is a plain value. */
    private final String type;

    public TableFieldProModel(String field, String name, String type) {
        this.field = field;
        this.name = name;
        this.type = type;
    }

    public String getField() {
        return field;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
