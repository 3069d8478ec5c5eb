// Stand-in for the host platform's data set: rows read from the store, iterated once; copies, filters,
// orderings, groupings and joins make new data sets of the rows not yet read.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.host.Query;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<String> fields;
    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.fields = new ArrayList<>(fields);
        this.rows = rows;
    }

    public List<String> fields() {
        return fields;
    }

    /** The rows not yet read. */
    public List<Map<String, Object>> rows() {
        return rows.subList(next, rows.size());
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    public DataSet copy() {
        List<Map<String, Object>> copies = new ArrayList<>();
        rows().forEach(row -> copies.add(new LinkedHashMap<>(row)));
        return new DataSet(fields, copies);
    }

    /** The number of rows; with distinct, of different values of the field (an unset value counting as one). */
    public int count(String field, boolean distinct) {
        Set<String> values = new HashSet<>();
        rows().forEach(row -> values.add(String.valueOf(row.get(field))));
        return distinct ? values.size() : rows().size();
    }

    /** The rows meeting an expression of QFilter.tryConvertToAlgoExpression. */
    public DataSet filter(String expression) {
        Predicate<Map<String, Object>> test = AlgoExpression.parse(expression);
        List<Map<String, Object>> kept = new ArrayList<>();
        rows().stream().filter(test).forEach(kept::add);
        return new DataSet(fields, kept);
    }

    /** The rows ordered by the keys, each "field" or "field desc" (or "asc"). */
    public DataSet orderBy(String[] keys) {
        List<Map<String, Object>> sorted = new ArrayList<>(rows());
        List<String[]> order = Query.orderKeys(String.join(",", keys));
        sorted.sort((a, b) -> {
            for (String[] key : order) {
                int c = Query.compareValues(a.get(key[0]), b.get(key[0]));
                if (c != 0) {
                    return "desc".equals(key[1]) ? -c : c;
                }
            }
            return 0;
        });
        return new DataSet(fields, sorted);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(groupFields, rows());
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
