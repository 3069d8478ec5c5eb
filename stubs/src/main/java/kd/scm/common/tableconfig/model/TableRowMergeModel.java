// Stand-in for the maker's table-config merge: the rows of one group, spanned by the merge columns.
package kd.scm.common.tableconfig.model;

public class TableRowMergeModel {
    private final int rowIndex;
    private final int rowSpan;

    public TableRowMergeModel(int rowIndex, int rowSpan) {
        this.rowIndex = rowIndex;
        this.rowSpan = rowSpan;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getRowSpan() {
        return rowSpan;
    }
}
