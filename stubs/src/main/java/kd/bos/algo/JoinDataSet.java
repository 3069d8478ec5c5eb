// Stand-in for the host platform's join of two data sets: an inner join on equal values.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Query;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private String leftField;
    private String rightField;
    private String[] selects;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    /** The fields of the result, each named as in the left data set, else as in the right one. */
    public JoinDataSet select(String[] fields) {
        this.selects = fields;
        return this;
    }

    /** A row per pair of left and right rows with equal join values (no row for a missing value). */
    public DataSet finish() {
        List<Map<String, Object>> joined = new ArrayList<>();
        List<Map<String, Object>> rightRows = right.rows();
        for (Map<String, Object> l : left.rows()) {
            for (Map<String, Object> r : rightRows) {
                Object value = l.get(leftField);
                if (value != null && r.get(rightField) != null && Query.equalValues(value, r.get(rightField))) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String field : selects) {
                        row.put(field, l.containsKey(field) ? l.get(field) : r.get(field));
                    }
                    joined.add(row);
                }
            }
        }
        return new DataSet(Arrays.asList(selects), joined);
    }
}
