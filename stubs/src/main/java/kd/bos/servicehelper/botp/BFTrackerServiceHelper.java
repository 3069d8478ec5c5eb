// Stand-in for the host platform's BOTP tracker: reads the links kept on target entry rows in the store.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.host.Links;
import kd.bos.host.Store;

public class BFTrackerServiceHelper {

    /** Target entity -> ids of its bills with a row made from one of the source bills. */
    public static Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] srcBillIds) {
        List<Long> ids = Arrays.asList(srcBillIds);
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (String entity : Store.get().entities()) {
            for (DynamicObject bill : Store.get().all(entity)) {
                for (Map.Entry<String, DynamicObjectCollection> entry : Links.entries(bill).entrySet()) {
                    for (DynamicObject row : entry.getValue()) {
                        for (BFRowId src : Links.sources(row, entry.getKey())) {
                            if (srcEntity.equals(src.getEntityNumber()) && ids.contains(src.getBillId())) {
                                targets.computeIfAbsent(entity, k -> new HashSet<>()).add(bill.getLong("id"));
                            }
                        }
                    }
                }
            }
        }
        return targets;
    }

    /** One node per requested entry row, with the source rows it was made from, and theirs in turn. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds,
            OperateOption option) {
        List<Long> rows = Arrays.asList(entryIds);
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (Long billId : billIds) {
            DynamicObject bill = Store.get().stored(entity, billId);
            if (bill == null) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (rows.contains(row.getLong("id"))) {
                    nodes.add(upNode(new BFRowId(entity, billId, row.getLong("id")), row, entryKey));
                }
            }
        }
        return nodes;
    }

    private static BFRowLinkUpNode upNode(BFRowId id, DynamicObject row, String entryKey) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(id);
        for (BFRowId src : Links.sources(row, entryKey)) {
            DynamicObject srcBill = Store.get().stored(src.getEntityNumber(), src.getBillId());
            Object[] srcRow = srcBill == null ? null : Links.findRow(srcBill, src.getEntryId());
            node.getSNodes().put(src, srcRow == null ? new BFRowLinkUpNode(src)
                    : upNode(src, (DynamicObject) srcRow[1], (String) srcRow[0]));
        }
        return node;
    }
}
