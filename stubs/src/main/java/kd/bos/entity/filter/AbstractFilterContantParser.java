// Stand-in for the host platform's list filter constant: the filter it stands for on a field.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public abstract class AbstractFilterContantParser {

    protected abstract QFilter getQFilter(FilterContantParserArgs args);

    protected abstract String getScriptFilter(FilterContantParserArgs args);

    /** The filter of the constant on a field, as the list's filter scheme asks for it. */
    public QFilter parse(String fieldName) {
        return getQFilter(new FilterContantParserArgs(fieldName));
    }
}
