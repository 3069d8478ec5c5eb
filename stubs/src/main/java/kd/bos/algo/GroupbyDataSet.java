// Stand-in for the host platform's grouping of a data set: one row per group with sums and minima.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;

public class GroupbyDataSet {
    private final String[] groupFields;
    private final List<Map<String, Object>> rows;
    /** [function, field] in the order asked. */
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(String[] groupFields, List<Map<String, Object>> rows) {
        this.groupFields = groupFields;
        this.rows = rows;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[] { "sum", field });
        return this;
    }

    public GroupbyDataSet min(String field) {
        aggregates.add(new String[] { "min", field });
        return this;
    }

    /** The groups in the order they first occur: the group fields, then each aggregate (null over no values). */
    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            Map<String, Object> group = groups.get(key);
            if (group == null) {
                group = new LinkedHashMap<>();
                for (String field : groupFields) {
                    group.put(field, row.get(field));
                }
                for (String[] aggregate : aggregates) {
                    group.put(aggregate[1], null);
                }
                groups.put(key, group);
            }
            for (String[] aggregate : aggregates) {
                Object v = row.get(aggregate[1]);
                Object acc = group.get(aggregate[1]);
                if (v != null) {
                    if ("sum".equals(aggregate[0])) {
                        BigDecimal sum = DynamicObject.toBigDecimal(v);
                        group.put(aggregate[1], acc == null ? sum : ((BigDecimal) acc).add(sum));
                    } else if (acc == null || Query.compareValues(v, acc) < 0) {
                        group.put(aggregate[1], v);
                    }
                }
            }
        }
        List<String> fields = new ArrayList<>(Arrays.asList(groupFields));
        aggregates.forEach(aggregate -> {
            if (!fields.contains(aggregate[1])) {
                fields.add(aggregate[1]);
            }
        });
        return new DataSet(fields, new ArrayList<>(groups.values()));
    }
}
