// Host stand-in: evaluates filters, select lists and order-by strings on the objects of the store.
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    /** A value read through an entry row or reference that does not exist (SQL NULL). */
    public static final Object NULL = new Object() {
        @Override
        public String toString() {
            return "NULL";
        }
    };

    private Query() {
    }

    /** The stored objects of the entity that meet every filter, each row of an entry counting. */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : Store.get().all(entity)) {
            if (test(obj, new LinkedHashMap<>(), filters)) {
                found.add(obj);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String[]> keys = orderKeys(orderBy);
            found.sort((a, b) -> {
                for (String[] key : keys) {
                    int c = compareValues(first(a, key[0], new LinkedHashMap<>()), first(b, key[0], new LinkedHashMap<>()));
                    if (c != 0) {
                        return "desc".equals(key[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        return found;
    }

    public static boolean test(DynamicObject obj, Map<String, DynamicObject> binding, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj, binding)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Flat rows keyed by the select list's fields or aliases: one row per row of the entries selected. */
    public static List<Map<String, Object>> rows(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = selectFields(select);
        List<String[]> keys = orderKeys(orderBy);
        List<String> paths = new ArrayList<>();
        fields.forEach(f -> paths.addAll(operands(f[0])));
        keys.forEach(k -> paths.add(k[0]));
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Object[]> sortValues = new ArrayList<>();
        for (DynamicObject obj : Store.get().all(entity)) {
            for (Map<String, DynamicObject> binding : bindings(obj, paths)) {
                if (!test(obj, binding, filters)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (String[] f : fields) {
                    row.put(f[1], value(obj, f[0], binding));
                }
                Object[] sort = new Object[keys.size()];
                for (int i = 0; i < sort.length; i++) {
                    String k = keys.get(i)[0];
                    sort[i] = row.containsKey(k) ? row.get(k) : value(obj, k, binding);
                }
                rows.add(row);
                sortValues.add(sort);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            order.add(i);
        }
        order.sort((x, y) -> {
            for (int i = 0; i < keys.size(); i++) {
                int c = compareValues(sortValues.get(x)[i], sortValues.get(y)[i]);
                if (c != 0) {
                    return "desc".equals(keys.get(i)[1]) ? -c : c;
                }
            }
            return 0;
        });
        List<Map<String, Object>> sorted = new ArrayList<>();
        for (int i : order) {
            if (top >= 0 && sorted.size() >= top) {
                break;
            }
            sorted.add(rows.get(i));
        }
        return sorted;
    }

    /** [expression, key] per item of a select list: "a.b", "a.b c", "a.b as c", "a*b c". */
    public static List<String[]> selectFields(String select) {
        List<String[]> fields = new ArrayList<>();
        for (String item : select.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+");
            if (parts.length >= 3 && "as".equalsIgnoreCase(parts[parts.length - 2])) {
                fields.add(new String[] { s.substring(0, s.toLowerCase().lastIndexOf(" as ")).trim(), parts[parts.length - 1] });
            } else if (parts.length >= 2) {
                fields.add(new String[] { s.substring(0, s.lastIndexOf(parts[parts.length - 1])).trim(), parts[parts.length - 1] });
            } else {
                fields.add(new String[] { s, s });
            }
        }
        return fields;
    }

    public static List<String[]> orderKeys(String orderBy) {
        List<String[]> keys = new ArrayList<>();
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    keys.add(new String[] { parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc" });
                }
            }
        }
        return keys;
    }

    private static List<String> operands(String expr) {
        List<String> list = new ArrayList<>();
        for (String op : expr.split("[*/+\\-()]")) {
            if (!op.trim().isEmpty() && !Character.isDigit(op.trim().charAt(0))) {
                list.add(op.trim());
            }
        }
        return list;
    }

    /** The value of a path or of an arithmetic expression of paths (* / + -), NULL read as null. */
    public static Object value(DynamicObject obj, String expr, Map<String, DynamicObject> binding) {
        if (!expr.matches(".*[*/+\\-].*")) {
            Object v = first(obj, expr, binding);
            return v == NULL ? null : v;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (String term : splitKeep(expr, "+-")) {
            BigDecimal product = null;
            for (String factor : splitKeep(term.substring(1), "*/")) {
                String f = factor.substring(1).trim();
                BigDecimal v = Character.isDigit(f.charAt(0)) ? new BigDecimal(f)
                        : DynamicObject.toBigDecimal(value(obj, f, binding));
                product = product == null ? v
                        : factor.charAt(0) == '*' ? product.multiply(v)
                        : v.signum() == 0 ? BigDecimal.ZERO : product.divide(v, MathContext.DECIMAL64);
            }
            sum = term.charAt(0) == '-' ? sum.subtract(product) : sum.add(product);
        }
        return sum;
    }

    /** Splits "a*b/c" into "*a", "*b", "/c" (the first part gets the first operator). */
    private static List<String> splitKeep(String expr, String ops) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder().append(ops.charAt(0));
        for (char c : expr.toCharArray()) {
            if (ops.indexOf(c) >= 0) {
                parts.add(cur.toString());
                cur = new StringBuilder().append(c);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        return parts;
    }

    private static Object first(DynamicObject obj, String path, Map<String, DynamicObject> binding) {
        List<Object> values = resolve(obj, path, binding);
        return values.isEmpty() ? NULL : values.get(0);
    }

    /** Every combination of the rows of the entries that the paths go through. */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, List<String> paths) {
        List<String> levels = new ArrayList<>();
        for (String path : paths) {
            String[] segs = path.split("\\.");
            String prefix = "";
            DynamicObject cur = obj;
            for (int i = 0; i < segs.length - 1 && cur != null; i++) {
                Object v = cur.get(segs[i]);
                if (!(v instanceof DynamicObjectCollection)) {
                    break;
                }
                prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
                if (!levels.contains(prefix)) {
                    levels.add(prefix);
                }
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                cur = rows.isEmpty() ? null : rows.get(0);
            }
            if (segs.length > 0 && cur != null && cur.get(segs[segs.length - 1]) instanceof DynamicObjectCollection) {
                String entry = prefix.isEmpty() ? segs[segs.length - 1] : prefix + "." + segs[segs.length - 1];
                if (!levels.contains(entry)) {
                    levels.add(entry);
                }
            }
        }
        levels.sort(Comparator.comparingInt(l -> l.split("\\.").length));
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new LinkedHashMap<>());
        for (String level : levels) {
            int dot = level.lastIndexOf('.');
            String parentLevel = dot < 0 ? "" : level.substring(0, dot);
            String name = level.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : result) {
                DynamicObject parent = parentLevel.isEmpty() ? obj : binding.get(parentLevel);
                Object v = parent == null ? null : parent.get(name);
                List<DynamicObject> rows = v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v
                        : Collections.emptyList();
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> b = new LinkedHashMap<>(binding);
                    b.put(level, null);
                    next.add(b);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> b = new LinkedHashMap<>(binding);
                    b.put(level, row);
                    next.add(b);
                }
            }
            result = next;
        }
        return result;
    }

    /** The values a dotted path reads: one per entry row not bound, NULL where a row or reference is missing. */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> binding) {
        List<Object> out = new ArrayList<>();
        resolve(obj, path.split("\\."), 0, "", binding, out);
        return out;
    }

    private static void resolve(Object cur, String[] segs, int i, String prefix, Map<String, DynamicObject> binding,
            List<Object> out) {
        if (cur == null || cur == NULL) {
            out.add(i == segs.length ? cur : NULL);
            return;
        }
        if (i == segs.length) {
            out.add(cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(NULL);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        String seg = segs[i];
        String path = prefix.isEmpty() ? seg : prefix + "." + seg;
        Object v = obj.get(seg);
        if (v instanceof DynamicObjectCollection) {
            List<DynamicObject> rows = (DynamicObjectCollection) v;
            if (binding.containsKey(path)) {
                rows = Collections.singletonList(binding.get(path));
            }
            if (rows.isEmpty()) {
                out.add(NULL);
            }
            for (DynamicObject row : rows) {
                resolve(row == null ? NULL : row, segs, i + 1, path, binding, out);
            }
            return;
        }
        if (i + 1 < segs.length) {
            v = reference(obj, seg, v);
            if (v == null) {
                v = NULL;
            }
        }
        resolve(v, segs, i + 1, path, binding, out);
    }

    /** The referenced object read fresh from the store (a stored id or a kept copy). */
    private static Object reference(DynamicObject obj, String name, Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            DynamicObject fresh = Store.get().stored(ref.getDataEntityType().getName(), ref.getPkValue());
            return fresh != null ? fresh : ref;
        }
        IDataEntityProperty prop = obj.getDataEntityType().getProperties().get(name);
        if (v != null && prop instanceof BasedataProp) {
            return Store.get().stored(((BasedataProp) prop).getBaseEntityId(), v);
        }
        return v;
    }

    public static boolean matches(DynamicObject obj, Map<String, DynamicObject> binding, String property, String cp,
            Object value) {
        for (Object v : resolve(obj, property, binding)) {
            if (compare(v, cp, value)) {
                return true;
            }
        }
        return false;
    }

    /** Compares a read value with a filter value by the operator; NULL (no row) meets only "is null". */
    public static boolean compare(Object v, String cp, Object value) {
        if ("is null".equals(cp)) {
            return v == null || v == NULL;
        }
        if ("is not null".equals(cp)) {
            return v != null && v != NULL;
        }
        if (v == NULL) {
            return false;
        }
        switch (cp) {
            case "=":
                return equalValues(v, value);
            case "!=":
            case "<>":
                return !equalValues(v, value);
            case "in":
                return inValues(v, value);
            case "not in":
                return !inValues(v, value);
            case ">":
                return compareValues(v, value) > 0;
            case ">=":
                return compareValues(v, value) >= 0;
            case "<":
                return compareValues(v, value) < 0;
            case "<=":
                return compareValues(v, value) <= 0;
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                // A null value is matched as empty text, so a pattern of "%" meets it, unlike SQL,
                // where LIKE on a NULL is never true.
                return String.valueOf(v == null ? "" : v).matches(regex);
            default:
                throw new IllegalArgumentException("compare operator " + cp);
        }
    }

    private static boolean inValues(Object v, Object values) {
        if (values instanceof Collection) {
            values = ((Collection<?>) values).toArray();
        }
        if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                if (equalValues(v, Array.get(values, i))) {
                    return true;
                }
            }
            return false;
        }
        return equalValues(v, values);
    }

    private static Object plain(Object v) {
        if (v instanceof Enum) {
            return v.toString();
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static boolean equalValues(Object a, Object b) {
        return compareValues(a, b) == 0;
    }

    /** Compares a stored value with a filter value; an unset value counts as the other side's zero. */
    public static int compareValues(Object a, Object b) {
        a = plain(a == NULL ? null : a);
        b = plain(b == NULL ? null : b);
        if (a == null && b == null) {
            return 0;
        }
        Object kind = b != null ? b : a;
        if (kind instanceof Boolean || a instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(a), DynamicObject.toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            long x = time(a);
            long y = time(b);
            return Long.compare(x, y);
        }
        if (kind instanceof Number || (a instanceof Number && numeric(b)) || (b instanceof Number && numeric(a))) {
            if (numeric(a) && numeric(b)) {
                return DynamicObject.toBigDecimal(a).compareTo(DynamicObject.toBigDecimal(b));
            }
        }
        String x = a == null ? "" : a.toString().trim();
        String y = b == null ? "" : b.toString().trim();
        return x.compareTo(y);
    }

    /** A date, or date text (yyyy-MM-dd, with HH:mm:ss), as milliseconds; anything else sorts first. */
    private static long time(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof String) {
            String text = ((String) v).trim();
            try {
                return new java.text.SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd")
                        .parse(text).getTime();
            } catch (java.text.ParseException e) {
                return Long.MIN_VALUE;
            }
        }
        return Long.MIN_VALUE;
    }

    private static boolean numeric(Object v) {
        if (v == null || v instanceof Number) {
            return true;
        }
        return v.toString().trim().matches("-?\\d+(\\.\\d+)?") || v.toString().trim().isEmpty();
    }

    // SQL fragments (QFilter.sqlExpress, QFilter.joinSQL), read on the tables that metadata names: a table's
    // columns are fid (the bill's id), fentryid (an entry row's id) and f<field> (a field already named f...
    // also by its own name).

    private static final Pattern SELECT = Pattern.compile(
            "select\\s+([\\w.]+)\\s+from\\s+(\\w+)(?:\\s+(?!where\\b)\\w+)?(?:\\s+where\\s+(.+))?",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern JOIN = Pattern.compile(
            "(?:inner\\s+)?join\\s+(\\w+)\\s+(\\w+)\\s+on\\s+(.+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern IN = Pattern.compile("([\\w.]+)\\s+in\\s*(\\(.+\\))",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** The values of "select c from t [a] where x = v and y in (select ...)". */
    public static List<Object> select(String sql) {
        Matcher m = SELECT.matcher(unwrap(sql));
        if (!m.matches()) {
            throw new UnsupportedOperationException("SQL not supported by the stand-in: " + sql);
        }
        List<String> conditions = m.group(3) == null ? new ArrayList<>() : splitAnd(m.group(3));
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> row : table(m.group(2))) {
            boolean all = true;
            for (String condition : conditions) {
                all = all && holds(condition, row, null, null, new Object[0], new int[1]);
            }
            if (all) {
                values.add(row.get(column(m.group(1))));
            }
        }
        return values;
    }

    /** True when a row of "[inner] join t a on a.x = e.y and a.z = ?" goes with the object (e its entity). */
    public static boolean joined(DynamicObject obj, String sql, Object[] params) {
        Matcher m = JOIN.matcher(sql.trim());
        if (!m.matches()) {
            throw new UnsupportedOperationException("SQL not supported by the stand-in: " + sql);
        }
        List<String> conditions = splitAnd(m.group(3));
        Map<String, Object> own = columns(obj, obj);
        for (Map<String, Object> row : table(m.group(1))) {
            int[] next = new int[1];
            boolean all = true;
            for (String condition : conditions) {
                all = all && holds(condition, row, own, m.group(2), params, next);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(String condition, Map<String, Object> row, Map<String, Object> own, String alias,
            Object[] params, int[] next) {
        Matcher in = IN.matcher(condition.trim());
        if (in.matches()) {
            return inValues(operand(in.group(1), row, own, alias, params, next), select(in.group(2)));
        }
        String[] sides = condition.split("=", 2);
        if (sides.length < 2) {
            throw new UnsupportedOperationException("SQL condition not supported by the stand-in: " + condition);
        }
        return equalValues(operand(sides[0], row, own, alias, params, next), operand(sides[1], row, own, alias, params, next));
    }

    /** ? (the next parameter), 'text', a number, or a column: of the row, or of the object for another alias. */
    private static Object operand(String s, Map<String, Object> row, Map<String, Object> own, String alias,
            Object[] params, int[] next) {
        s = s.trim();
        if ("?".equals(s)) {
            return params[next[0]++];
        }
        if (s.startsWith("'")) {
            return s.substring(1, s.length() - 1).replace("''", "'");
        }
        if (s.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(s);
        }
        int dot = s.indexOf('.');
        boolean ownColumn = own != null && dot > 0 && !s.substring(0, dot).equalsIgnoreCase(alias);
        return (ownColumn ? own : row).get(column(s));
    }

    private static String column(String s) {
        return s.substring(s.indexOf('.') + 1).trim().toLowerCase();
    }

    /** The conditions joined by "and" outside parentheses. */
    private static List<String> splitAnd(String where) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        String lower = where.toLowerCase();
        for (int i = 0; i < where.length(); i++) {
            char c = where.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth == 0 && lower.startsWith(" and ", i)) {
                parts.add(where.substring(start, i));
                start = i + 5;
            }
        }
        parts.add(where.substring(start));
        return parts;
    }

    /** The text without the parentheses around all of it. */
    private static String unwrap(String sql) {
        String s = sql.trim();
        while (s.startsWith("(") && s.endsWith(")")) {
            int depth = 0;
            int close = -1;
            for (int i = 0; i < s.length() && close < 0; i++) {
                depth += s.charAt(i) == '(' ? 1 : s.charAt(i) == ')' ? -1 : 0;
                close = depth == 0 ? i : -1;
            }
            if (close != s.length() - 1) {
                break;
            }
            s = s.substring(1, s.length() - 1).trim();
        }
        return s;
    }

    /** The rows of the headers, entries and sub-entries whose metadata names the table, as columns. */
    public static List<Map<String, Object>> table(String table) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String entity : Store.get().entities()) {
            EntityType header = Meta.of(entity).getType();
            for (DynamicObject bill : Store.get().all(entity)) {
                tableRows(header, bill, bill, table, rows);
            }
        }
        return rows;
    }

    private static void tableRows(EntityType type, DynamicObject bill, DynamicObject obj, String table,
            List<Map<String, Object>> rows) {
        if (table.equalsIgnoreCase(type.getAlias())) {
            rows.add(columns(bill, obj));
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            Object v = prop instanceof EntryProp ? obj.values().get(prop.getName()) : null;
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    tableRows(((EntryProp) prop).getItemType(), bill, row, table, rows);
                }
            }
        }
    }

    private static Map<String, Object> columns(DynamicObject bill, DynamicObject obj) {
        Map<String, Object> columns = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                String name = e.getKey().toLowerCase();
                columns.put("f" + name, plain(e.getValue()));
                if (name.startsWith("f")) {
                    columns.putIfAbsent(name, plain(e.getValue()));
                }
            }
        }
        columns.put("fid", bill.getPkValue());
        if (obj != bill) {
            columns.put("fentryid", obj.getPkValue());
        }
        return columns;
    }
}
