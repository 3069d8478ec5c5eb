// Stand-in for the host platform's query filter, evaluated on the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;

/**
 * Evaluates filters on in-memory objects through Query, folding nested and/or filters left to
 * right with no precedence, so a.and(b).or(c) means ((a and b) or c).
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    /** A SQL sub-select giving the values (sqlExpress), or a join with its parameters (joinSQL). */
    private String sql;
    private String joinSql;
    private Object[] joinParams;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    /** The property compared with the values of a SQL sub-select ("(select c from t where ...)"). */
    public static QFilter sqlExpress(String property, String cp, String sql) {
        QFilter filter = new QFilter(property, cp, null);
        filter.sql = sql;
        return filter;
    }

    /** Objects of the entity with a row of the joined table ("inner join t a on a.fid = entity.fid and a.x = ?"). */
    public static QFilter joinSQL(String entity, String joinSql, Object[] params) {
        QFilter filter = new QFilter(entity, "join", null);
        filter.joinSql = joinSql;
        filter.joinParams = params;
        return filter;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] { "and", filter });
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] { "or", filter });
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** True when the object, with the entry rows bound so far, meets this filter and its nests in order. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> binding) {
        boolean result = joinSql != null ? Query.joined(obj, joinSql, joinParams)
                : Query.matches(obj, binding, property, cp, sql != null ? Query.select(sql) : value);
        for (Object[] nest : nests) {
            // Every nest is evaluated even when the result is already decided.
            boolean next = ((QFilter) nest[1]).test(obj, binding);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** This filter as an expression a data set's filter reads (for plain comparisons, not SQL fragments). */
    public String tryConvertToAlgoExpression() {
        if (sql != null || joinSql != null) {
            throw new UnsupportedOperationException("a SQL filter has no data-set expression: " + this);
        }
        String literal = cp.endsWith("null") ? "" : " " + literal(value);
        // An in or not in filter with a single value still gets parentheses, so 5 becomes (5).
        if (cp.endsWith("in") && !literal.startsWith(" (")) {
            literal = " (" + literal.trim() + ")";
        }
        String s = "(" + property + " " + cp + literal + ")";
        for (Object[] nest : nests) {
            s = "(" + s + " " + nest[0] + " " + ((QFilter) nest[1]).tryConvertToAlgoExpression() + ")";
        }
        return s;
    }

    private static String literal(Object v) {
        if (v instanceof Collection) {
            v = ((Collection<?>) v).toArray();
        }
        if (v != null && v.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                items.add(literal(Array.get(v, i)));
            }
            return "(" + String.join(", ", items) + ")";
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v instanceof Boolean) {
            return String.valueOf(v);
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).toPlainString();
        }
        if (v instanceof Date) {
            return "to_date('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) v) + "')";
        }
        // Strings are quoted, with each quote doubled: O'Hara becomes 'O''Hara'.
        return "'" + v.toString().replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(").append(property).append(' ').append(cp).append(' ')
                .append(joinSql != null ? joinSql : sql != null ? sql : value);
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return s.append(')').toString();
    }
}
