// Stand-in for the maker's SDK extension point of the quote-side inquiry checks.
package kd.sdk.scm.quo.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IQuoInquiryVerify {

    /**
     * Per supplier of supplierIds, its supplier row (entryentity) of the inquiry's highest round (entryturns), put
     * into entryMap under the supplier id as text.
     */
    default void getQuoMaxEntry(DynamicObject inquiry, List<Long> supplierIds, Map<String, DynamicObject> entryMap) {
        for (DynamicObject row : inquiry.getDynamicObjectCollection("entryentity")) {
            long supplierId = row.getLong("supplier_id");
            if (!supplierIds.contains(supplierId)) {
                continue;
            }
            DynamicObject kept = entryMap.get(String.valueOf(supplierId));
            if (kept == null || kept.getInt("entryturns") < row.getInt("entryturns")) {
                entryMap.put(String.valueOf(supplierId), row);
            }
        }
    }
}
