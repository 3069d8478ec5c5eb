/*
 * Adds or subtracts quantities on entry fields of a bill entity, for a list of entry ids with
 * their quantities. For each entry key it loads only the needed fields for bills holding any
 * listed entry, changes each matching field by that entry's quantity, and saves those bills before
 * moving to the next key.
 */
package kd.scm.sou.common;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数量回写
 */
public class WriteBackUtil {

    /**
     * 把数量（按分录 id 字符串）回写到单据 entityId 中这些分录的字段上：operation 为 "unaudit" 时扣减，否则累加，然后保存
     *
     * @param entryFields 分录 -> 回写的字段
     */
    public static void writeBackBill(String entityId, Map<String, List<String>> entryFields, List<Long> entryIds,
            Map<String, BigDecimal> entryIdToQty, String operation) {
        // A null or empty id list returns before anything is loaded.
        if (entryIds == null || entryIds.isEmpty()) {
            return;
        }
        boolean subtract = "unaudit".equals(operation);
        for (Map.Entry<String, List<String>> entryField : entryFields.entrySet()) {
            String entryKey = entryField.getKey();
            // Example: entry key "materialentry" with fields qty and sumqty builds
            // "id,materialentry.id,materialentry.qty,materialentry.sumqty".
            StringBuilder props = new StringBuilder("id," + entryKey + ".id");
            for (String field : entryField.getValue()) {
                props.append(',').append(entryKey).append('.').append(field);
            }
            DynamicObject[] bills = BusinessDataServiceHelper.load(entityId, props.toString(),
                    new QFilter[]{new QFilter(entryKey + ".id", "in", entryIds)});
            for (DynamicObject bill : bills) {
                for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                    // Quantities are looked up by the entry id as a string, while membership uses
                    // the long id, so an entry is changed only when it is in both.
                    BigDecimal qty = entryIdToQty.get(row.getString("id"));
                    if (qty == null || !entryIds.contains(row.getLong("id"))) {
                        continue;
                    }
                    for (String field : entryField.getValue()) {
                        // Example: a field holding 10 and quantity 5 becomes 15, or 5 when the
                        // operation is "unaudit"; every listed field of the row gets the same
                        // quantity.
                        row.set(field, subtract ? row.getBigDecimal(field).subtract(qty) : row.getBigDecimal(field).add(qty));
                    }
                }
            }
            // Bills are saved once per entry key, so two keys on one entity are loaded and saved
            // separately.
            if (bills.length > 0) {
                SaveServiceHelper.save(bills);
            }
        }
    }
}
