// Stand-in for the maker's table-config row: its number and the value of each column.
package kd.scm.common.tableconfig.model;

import java.util.HashMap;
import java.util.Map;

public class TableRowModel {
    private int seq;
    private Map<String, Object> row = new HashMap<>();

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Map<String, Object> getRow() {
        return row;
    }

    public void setRow(Map<String, Object> row) {
        this.row = row;
    }
}
