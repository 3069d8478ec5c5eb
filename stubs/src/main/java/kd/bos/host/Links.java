// Host stand-in: BOTP links, kept as the platform keeps them on a target entry row, in its "<entry>_lk" rows
// (<entry>_lk_stableid = source entity, <entry>_lk_sbillid = source bill, <entry>_lk_sid = source row).
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowId;

public final class Links {
    private Links() {
    }

    /** The source rows an entry row of a target bill was made from. */
    public static List<BFRowId> sources(DynamicObject row, String entry) {
        List<BFRowId> ids = new ArrayList<>();
        Object lk = row.get(entry + "_lk");
        if (lk instanceof DynamicObjectCollection) {
            for (DynamicObject link : (DynamicObjectCollection) lk) {
                ids.add(new BFRowId(link.getString(entry + "_lk_stableid"), link.getLong(entry + "_lk_sbillid"),
                        link.getLong(entry + "_lk_sid")));
            }
        }
        return ids;
    }

    /** Adds a link from a target entry row to a source row. */
    public static void add(DynamicObject row, String entry, BFRowId source) {
        DynamicObject link = row.getDynamicObjectCollection(entry + "_lk").addNew();
        link.set(entry + "_lk_stableid", source.getEntityNumber());
        link.set(entry + "_lk_sbillid", source.getBillId());
        link.set(entry + "_lk_sid", source.getEntryId());
    }

    /** The entries of a bill, by name: the collections kept on its header. */
    public static Map<String, DynamicObjectCollection> entries(DynamicObject bill) {
        Map<String, DynamicObjectCollection> entries = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, Object> e : bill.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                entries.put(e.getKey(), (DynamicObjectCollection) e.getValue());
            }
        }
        return entries;
    }

    /** The entry name and row of a stored bill that holds the row id, or null. */
    public static Object[] findRow(DynamicObject bill, long rowId) {
        for (Map.Entry<String, DynamicObjectCollection> e : entries(bill).entrySet()) {
            for (DynamicObject row : e.getValue()) {
                if (row.getLong("id") == rowId) {
                    return new Object[] { e.getKey(), row };
                }
            }
        }
        return null;
    }
}
