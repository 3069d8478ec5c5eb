/*
 * Upgrades compare bills in ascending id order, one batch at a time. calculateBatchCount sizes the
 * run, and processBatch continues from the id it returned last. Each batch sums contract entry
 * quantities by source entry id, overwrites contractqty on every entry and saves the batch.
 */
package kd.scm.sou.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 比价单关联合同数量升级：比价单分录的关联合同数量 = 源自该分录的采购合同分录数量之和
 */
public class SouCompareContactQtyUpgradeServiceImp implements ISouCompareContactQtyUpgradeService {

    private static final int BATCH_SIZE = 200;

    @Override
    public int calculateBatchCount() {
        // All compare bills are counted with no filter, and the count is rounded up to whole
        // batches, so 401 bills give 3 batches.
        int count = QueryServiceHelper.queryPrimaryKeys(getClass().getName(), "sou_compare", null, null, -1).size();
        return (count + BATCH_SIZE - 1) / BATCH_SIZE;
    }

    @Override
    public long processBatch(long lastCompareId) {
        // Loads bills after the given id, in ascending order and at most 200, so the last bill's
        // id becomes the cursor for the next call.
        DynamicObject[] compareBills = BusinessDataServiceHelper.load("sou_compare", "id,materialentry.id,materialentry.contractqty",
                new QFilter[]{new QFilter("id", ">", lastCompareId)}, "id asc", BATCH_SIZE);
        if (compareBills.length == 0) {
            // With no bills left, the given id is returned unchanged.
            return lastCompareId;
        }
        Set<String> entryIds = new HashSet<>();
        for (DynamicObject compareBill : compareBills) {
            for (DynamicObject row : compareBill.getDynamicObjectCollection("materialentry")) {
                entryIds.add(row.getString("id"));
            }
        }
        Map<String, BigDecimal> contractQtys = new HashMap<>();
        DynamicObjectCollection contractRows = QueryServiceHelper.query("conm_purcontract",
                "billentry.srcentryid srcentryid,billentry.qty qty", new QFilter[]{new QFilter("billentry.srcentryid", "in", entryIds)});
        for (DynamicObject contractRow : contractRows) {
            // Several contract rows from one source entry are added up, so quantities 30 and 20
            // give 50.
            contractQtys.merge(contractRow.getString("srcentryid"), contractRow.getBigDecimal("qty"), BigDecimal::add);
        }
        for (DynamicObject compareBill : compareBills) {
            for (DynamicObject row : compareBill.getDynamicObjectCollection("materialentry")) {
                // Entries with no contract rows are set to zero, so every entry in the batch is
                // overwritten.
                row.set("contractqty", contractQtys.getOrDefault(row.getString("id"), BigDecimal.ZERO));
            }
        }
        SaveServiceHelper.save(compareBills);
        return compareBills[compareBills.length - 1].getLong("id");
    }
}
