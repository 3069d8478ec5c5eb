// Stand-in for the host platform's data set: rows read from the store, iterated once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

    public List<Map<String, Object>> rows() {
        return rows;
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
        return rows.isEmpty();
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
