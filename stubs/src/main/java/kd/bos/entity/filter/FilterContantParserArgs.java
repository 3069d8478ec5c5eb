// Stand-in for the host platform's argument of a list filter constant: the field it is for.
package kd.bos.entity.filter;

public class FilterContantParserArgs {
    private final String fieldName;

    public FilterContantParserArgs(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
