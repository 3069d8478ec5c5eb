// Stand-in for the host platform's database access: runs the simple form
// "UPDATE <table> SET <col> = ?, ... WHERE <col> = ?" on the store, through the tables that metadata names
// (fid = the bill id, fentryid = the entry row id, f<name> = field <name>).
package kd.bos.db;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Meta;
import kd.bos.host.Query;
import kd.bos.host.Store;

public class DB {
    private static final Pattern UPDATE = Pattern.compile(
            "\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(\\w+)\\s*=\\s*\\?\\s*", Pattern.CASE_INSENSITIVE);

    public static long genLongId(String table) {
        return Store.get().genId();
    }

    /**
     * The route is ignored here: every update goes to the one in-memory store.
     */
    public static int update(DBRoute route, String sql, Object[] params) {
        return execute(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = execute(sql, params.get(i));
        }
        return counts;
    }

    private static int execute(String sql, Object[] params) {
        Matcher m = UPDATE.matcher(sql);
        // Only this one UPDATE form is handled. Any other statement, such as INSERT or DELETE,
        // throws here, while the platform's DB passes the SQL on to the database.
        if (!m.matches()) {
            throw new UnsupportedOperationException("SQL not supported by the stand-in: " + sql);
        }
        String table = m.group(1);
        String[] sets = m.group(2).split(",");
        String where = field(m.group(3));
        int count = 0;
        for (String entity : Store.get().entities()) {
            EntityType header = Meta.of(entity).getType();
            for (DynamicObject bill : Store.get().all(entity)) {
                count += update(header, bill, table, sets, where, params);
            }
        }
        return count;
    }

    private static int update(EntityType type, DynamicObject obj, String table,
            String[] sets, String where, Object[] params) {
        int count = 0;
        if (table.equalsIgnoreCase(type.getAlias()) && Query.equalValues(obj.get(where), params[sets.length])) {
            for (int i = 0; i < sets.length; i++) {
                obj.set(field(sets[i].split("=")[0]), params[i]);
            }
            count++;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                    count += update(((EntryProp) prop).getItemType(), row, table, sets, where, params);
                }
            }
        }
        return count;
    }

    /** fid and fentryid are the row's own id; f<name> is the field <name>. */
    private static String field(String column) {
        String c = column.trim().toLowerCase(Locale.ROOT);
        return "fid".equals(c) || "fentryid".equals(c) || "fdetailid".equals(c) ? "id" : c.substring(1);
    }
}
