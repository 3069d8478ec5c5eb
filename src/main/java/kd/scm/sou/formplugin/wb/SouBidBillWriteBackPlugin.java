/*
 * Handles the bidding case of the requisition write-back. It adds the bid fields the framework
 * must load, and it lowers the quantity written back to a linked requisition entry when the bid is
 * in status G. It also derives each requisition entry's sourcing status from sou_bidbill rows for
 * the base class's post-save step. Bid statuses E, F and G count as TRACED and any other as
 * TRACING. A requisition entry linked to several bids ends TRACED only when all of them are. The
 * source type it reports is BIDDING.
 */
package kd.scm.sou.formplugin.wb;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.platform.PlatFormEnvironmentHelper;

/**
 * 招标回写采购申请单
 */
public class SouBidBillWriteBackPlugin extends AbstractWriteBackPurOrderRequirePlugin {

    @Override
    public void preparePropertys(PreparePropertysEventArgs e) {
        super.preparePropertys(e);
        //字段：关联采购申请单分录行id,招标状态,标的物基本单位数量
        e.getFieldKeys().add("prentryid");
        e.getFieldKeys().add("bidstatus");
        e.getFieldKeys().add("basicqty");
    }

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        String opType = this.getOpType();
        // Extra source fields are requested only when writing back to pm_purapplybill during a
        // save; other operations read the default field set.
        if("pm_purapplybill".equals(e.getSrcMainType().getName())
                && "save".equalsIgnoreCase(opType)){
            e.getFieldKeys().add("bizstatus");
            e.getFieldKeys().add("basicqty");
            e.getFieldKeys().add("billentry.tracesourcetype");
            e.getFieldKeys().add("billentry.id");
        }
    }

    @Override
    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
        super.afterCalcWriteValue(e);
        // 实现采购申请单数量预减
        String sourceEntity = e.getRule().getSourceEntityNumber();
        if ("pm_purapplybill".equals(sourceEntity)&& PlatFormEnvironmentHelper.isXKGalaxyPlatForm()) {
            DynamicObject activeRow = e.getActiveRow();
            // The active row's parent is the bid header that holds bidstatus. If the parent is not
            // a DynamicObject, the write-back values stay unchanged.
            Object billData = activeRow.getParent();
            if(billData instanceof DynamicObject){
                // 关联的采购申请单分录id
                long prentryid = activeRow.getLong("prentryid");
                // 采购申请单分录与数量的映射
                Map<BFRowId, BigDecimal> srcRowVal = e.getSrcRowVal();
                // 招标状态为G时预减数量
                String bidstatus = ((DynamicObject) billData).getString("bidstatus");
                // 遍历 采购申请单分录与数量的映射 拿到对应的采购申请单分录和 数量
                Set<Map.Entry<BFRowId, BigDecimal>> entries = srcRowVal.entrySet();
                // 招标单分录的基本单位数量
                BigDecimal basicqty = activeRow.getBigDecimal("basicqty");

                for (Map.Entry<BFRowId, BigDecimal> next : entries) {
                    BFRowId key = next.getKey();
                    // 采购申请单分录的数量
                    BigDecimal subtract = next.getValue();
                    // 关联的分录标识与采购申请单分录标识一致时回写数量
                    if(key != null && key.getEntryId().longValue() == prentryid){
                        // Only the map entry whose entry id equals prentryid is touched. Example:
                        // a write value of 100 with basicqty 30 becomes 70 when bidstatus is G.
                        // With any other status or a null basicqty, 100 is put back unchanged.
                        if("G".equals(bidstatus)&&basicqty != null){
                            subtract = next.getValue().subtract(basicqty);
                        }
                        srcRowVal.put(key, subtract);
                    }
                }
            }
        }
    }

    @Override
    protected Map<String, String> getStatusMap(Set<String> entryIds) {
        Map<String, String> entryStatus = new HashMap<>();
        // Returns one row per bid material entry linked to a requested requisition entry, each
        // carrying its bid header's bidstatus.
        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "sou_bidbill", "id,bidstatus,materialentry.prentryid prentryid,materialentry.basicqty",
                new QFilter[]{new QFilter("materialentry.prentryid", "in", entryIds)}, null)) {
            for (Row row : rows) {
                String bidstatus = row.getString("bidstatus");
                String sourceBizStatus;
                // 招标状态为 E、F、G 时标记为 TRACED
                if ("E".equals(bidstatus)
                        || "F".equals(bidstatus)
                        || "G".equals(bidstatus)) {
                    sourceBizStatus = "TRACED";
                } else {
                    sourceBizStatus = "TRACING";
                }

                // computeIfAbsent stores the first status seen for an entry and returns whatever
                // is stored. A later TRACING replaces TRACED, but TRACED never replaces TRACING.
                // Example: bids in status G then A give TRACED, then TRACING. The order A then G
                // also ends at TRACING.
                String preBizStatus = entryStatus.computeIfAbsent(row.getString("prentryid"), k -> sourceBizStatus);
                if ("TRACING".equals(sourceBizStatus) && "TRACED".equals(preBizStatus)) {
                    entryStatus.put(row.getString("prentryid"), sourceBizStatus);
                }
            }
        }
        // Requisition entries with no linked bid are absent from the map, so the base class leaves
        // their status as stored.
        return entryStatus;
    }

    @Override
    protected String getSourceType() {
        // The base class writes this into tracesourcetype for each entry that received a status.
        return "BIDDING";
    }
}
