// Stand-in for the host platform's filter builder: turns a filter condition's rows into one QFilter.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    /** The rows joined in order by their logic; no filter when the condition has no rows. */
    public void buildFilter() {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            QFilter filter = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            if (qFilter == null) {
                qFilter = filter;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(filter);
            } else {
                qFilter.and(filter);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
