// Stand-in for the maker's table configuration: one pbd_tableconfig scheme read for a run.
package kd.scm.common.tableconfig;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.scm.common.tableconfig.model.TableColumnModel;

public class TableConfigModel {
    private final String number;
    private final String name;
    private final QFilter filter;
    private final String orderBy;
    private final int maxSize;
    private final String handleClass;
    private final List<TableColumnModel> columns;

    public TableConfigModel(String number, String name, QFilter filter, String orderBy, int maxSize,
            String handleClass, List<TableColumnModel> columns) {
        this.number = number;
        this.name = name;
        this.filter = filter;
        this.orderBy = orderBy;
        this.maxSize = maxSize;
        this.handleClass = handleClass;
        this.columns = columns;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The scheme's own data condition, or null. */
    public QFilter getFilter() {
        return filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public String getHandleClass() {
        return handleClass;
    }

    public List<TableColumnModel> getColumns() {
        return columns;
    }
}
