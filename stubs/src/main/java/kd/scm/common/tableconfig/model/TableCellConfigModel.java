// Stand-in for the maker's table-config cell setting: a cell (column, 0-based row) shown highlighted.
package kd.scm.common.tableconfig.model;

public class TableCellConfigModel {
    private String columnKey;
    private int rowIndex;

    public String getColumnKey() {
        return columnKey;
    }

    public void setColumnKey(String columnKey) {
        this.columnKey = columnKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
