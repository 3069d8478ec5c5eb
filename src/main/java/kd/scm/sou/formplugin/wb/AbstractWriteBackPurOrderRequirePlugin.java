/*
 * After the write-back framework saves purchase requisition bills (pm_purapplybill), reloads those
 * bills with their entries and asks the subclass for a sourcing status for each entry, keyed by
 * entry id. Each matched entry gets that status and the subclass's source type. The entry statuses
 * are then rolled up into a bill-level inquirystatus, and every reloaded bill is saved in one
 * call. Subclasses supply the two hooks: getStatusMap derives statuses from their own sourcing
 * documents, and getSourceType names the sourcing kind. The work runs only when the saved source
 * is pm_purapplybill and the platform check passes.
 */
package kd.scm.sou.formplugin.wb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.helper.platform.PlatFormEnvironmentHelper;

/**
 * 询比价、招标回写采购申请单
 */
public abstract class AbstractWriteBackPurOrderRequirePlugin extends AbstractWriteBackPlugIn {

    /**
     * Returns a map from requisition entry id, as a string, to a status such as TRACED or TRACING.
     * Entries missing from the map keep their stored status. It is called once per save with the
     * entry ids of all reloaded bills.
     */
    protected abstract Map<String, String> getStatusMap(Set<String> entryIds);

    /**
     * Value written to tracesourcetype on each entry that receives a non-empty status from
     * getStatusMap.
     */
    protected abstract String getSourceType();

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);
        BillEntityType srcSubMainType = e.getSrcSubMainType();
        if ("pm_purapplybill".equals(srcSubMainType.getName()) && PlatFormEnvironmentHelper.isXKGalaxyPlatForm()) {
            DynamicObject[] srcDataEntities = e.getSrcDataEntities();
            // 获取采购申请单的分录id
            Set<String> entryIds = new HashSet<>(srcDataEntities.length);
            Set<Long> billIds = new HashSet<>(srcDataEntities.length);
            List<DynamicObject> requiryBills = new ArrayList<>();
            for (DynamicObject srcDataEntity : srcDataEntities) {
                billIds.add(srcDataEntity.getLong("id"));
            }
            // Reloads the bills from the database with only the fields read or written below,
            // instead of changing the event's entity array.
            DynamicObject[] billInfos = BusinessDataServiceHelper.load(
                    "pm_purapplybill",
                    "id,inquirystatus,billentry.tracesourcestatus,billentry.id,billentry.jointracesourcebaseqty,billentry.baseqty,billentry.tracesourcetype",
                    new QFilter[]{new QFilter("id", "in", billIds)}, null, -1);
            for (DynamicObject billInfo : billInfos) {
                DynamicObjectCollection billentry = billInfo.getDynamicObjectCollection("billentry");
                for (DynamicObject row : billentry) {
                    entryIds.add(row.getString("id"));
                }
            }
            // With no entries there is nothing to stamp, so nothing is saved.
            if (!entryIds.isEmpty()) {
                Map<String, String> entryStatus = this.getStatusMap(entryIds);
                // 设置分录寻源状态、寻源类型及询报价状态A/B
                for (DynamicObject srcDataEntity : billInfos) {
                    DynamicObjectCollection billentry = srcDataEntity.getDynamicObjectCollection("billentry");
                    boolean isAllExec = true;
                    boolean isAllClear = true;
                    for (DynamicObject row : billentry) {
                        String sourcestatus = entryStatus.get(row.getString("id"));
                        // An entry with no linked sourcing document is not stamped here, but its
                        // existing tracesourcestatus still counts in the roll-up below.
                        if (StringUtils.isNotEmpty(sourcestatus)) {
                            row.set("tracesourcestatus", sourcestatus);
                            row.set("tracesourcetype",this.getSourceType());
                            BigDecimal jointracesourcebaseqty = row.getBigDecimal("jointracesourcebaseqty");
                            // A zero joined base quantity blanks both fields with a single space.
                            // This overrides the status and type just set, so the entry reads as
                            // cleared.
                            if (jointracesourcebaseqty.compareTo(BigDecimal.ZERO) == 0) {
                                row.set("tracesourcetype"," ");
                                row.set("tracesourcestatus"," ");
                            }
                        }

                        // isAllExec stays true only if every non-blank entry is TRACED, and
                        // isAllClear stays true only if every entry is blank. Example: entries
                        // TRACED, blank and TRACING make both flags false, so the bill gets A.
                        String tracesourcestatus = row.getString("tracesourcestatus");
                        if (!"TRACED".equals(tracesourcestatus) && !StringUtils.isBlank(tracesourcestatus)) {
                            isAllExec = false;
                        }
                        if (!StringUtils.isBlank(tracesourcestatus)) {
                            isAllClear = false;
                        }
                    }
                    // 设置询报价状态A/B
                    if (isAllClear) {
                        // This is checked first because a bill whose entries are all blank also
                        // leaves isAllExec true and would otherwise get B.
                        srcDataEntity.set("inquirystatus", " ");
                    } else if (isAllExec) {
                        srcDataEntity.set("inquirystatus", "B");
                    } else {
                        srcDataEntity.set("inquirystatus", "A");
                    }
                    requiryBills.add(srcDataEntity);
                }
                // Saves every reloaded bill, including bills whose values did not change.
                SaveServiceHelper.save(requiryBills.toArray(new DynamicObject[0]));
            }

        }
    }
}
