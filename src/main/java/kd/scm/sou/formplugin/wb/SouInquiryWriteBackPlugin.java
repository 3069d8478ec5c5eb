/*
 * Handles the inquiry case of the requisition write-back. It asks the framework to load inquiry
 * and requisition fields, and it lowers the quantity written back to a linked requisition entry
 * when the inquiry header's bizstatus is E. It also maps each requisition entry to a sourcing
 * status from sou_inquiry rows for the base class's post-save step. Entry statuses D, C and E
 * count as TRACED and all others as TRACING. A single TRACING inquiry entry makes the requisition
 * entry TRACING. The quantity rule reads the header status, while the status map reads each
 * inquiry entry's own status.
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
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.platform.PlatFormEnvironmentHelper;

public class SouInquiryWriteBackPlugin extends AbstractWriteBackPurOrderRequirePlugin {
    @Override
    public void preparePropertys(PreparePropertysEventArgs e) {
        super.preparePropertys(e);
        // 询报价单  字段：关联采购申请单分录行标识ID、询报价状态、基本单位数量
        e.getFieldKeys().add("prentryid");
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("basicqty");
    }


    @Override
    public void beforeCreateArticulationRow(BeforeCreateArticulationRowEventArgs e) {
        super.beforeCreateArticulationRow(e);
        e.getLinkRows();
    }

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        // Extra requisition fields are added only for a save that writes back to pm_purapplybill.
        // Unlike the bidding plugin, this one does not request billentry.tracesourcetype.
        String opType = this.getOpType();
        // 保存时读取采购申请单字段
        if ("pm_purapplybill".equals(e.getSrcMainType().getName())
                && "save".equalsIgnoreCase(opType)) {
            e.getFieldKeys().add("bizstatus");
            e.getFieldKeys().add("basicqty");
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
            // 询报价单
            Object billData = activeRow.getParent();
            // The parent of the active row is the inquiry header. If it is not a DynamicObject, no
            // write-back value is changed.
            if(billData instanceof DynamicObject){
                // 关联的采购申请单分录id
                long prentryid = activeRow.getLong("prentryid");
                // 采购申请单分录与数量的映射
                Map<BFRowId, BigDecimal> srcRowVal = e.getSrcRowVal();
                // The quantity rule depends on the header's bizstatus, not on the per-entry
                // entrybizstatus that getStatusMap uses.
                String bizStatus = ((DynamicObject) billData).getString("bizstatus");

                Set<Map.Entry<BFRowId, BigDecimal>> entries = srcRowVal.entrySet();
                // 询报价分录基本单位数量
                BigDecimal basicqty = activeRow.getBigDecimal("basicqty");
                for (Map.Entry<BFRowId, BigDecimal> next : entries) {
                    BFRowId key = next.getKey();
                    BigDecimal subtract = next.getValue();
                    // 关联的分录标识与采购申请单分录标识一致时，询报价单可以将数量实现预减
                    if (null != key && key.getEntryId().longValue() == prentryid) {
                        // Example: a write value of 50 for the linked entry with basicqty 20
                        // becomes 30 when bizStatus is E. With any other status or a null
                        // basicqty, the original 50 is put back.
                        if ("E".equals(bizStatus)
                                && basicqty != null) {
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
        Map<String, String> entryStatus = new HashMap<>(entryIds.size());
        // 按采购申请单分录汇总询价分录状态
        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "sou_inquiry", "id,materialentry.id,billstatus,bizstatus,materialentry.prentryid prentryid,materialentry.basicqty,materialentry.entrybizstatus entrybizstatus",
                new QFilter[]{new QFilter("materialentry.prentryid", "in", entryIds)}, null)) {
            for (Row row : rows) {
                // 分录询价状态为 D、C、E 时标记为 TRACED
                String entrybizstatus = row.getString("entrybizstatus");
                String sourceBizstatus;
                if ("D".equals(entrybizstatus)
                        || "C".equals(entrybizstatus)
                        || "E".equals(entrybizstatus)) {
                    sourceBizstatus = "TRACED";
                } else {
                    sourceBizstatus = "TRACING";
                }
                // 判断采购申请单分录是否已有状态
                String preBizStatus = entryStatus.computeIfAbsent(row.getString("prentryid"), k -> sourceBizstatus);
                // 如果这次的询价分录状态为 TRACING 但是 前一次询报价分录状态为 TRACED ，覆盖为 TRACING
                if ("TRACING".equals(sourceBizstatus) && "TRACED".equals(preBizStatus)) {
                    entryStatus.put(row.getString("prentryid"), sourceBizstatus);
                }
            }
        }
        // Requisition entries with no linked inquiry entry do not appear, so the base class leaves
        // their stored status as it is.
        return entryStatus;
    }

    @Override
    protected String getSourceType() {
        // The base class writes this into tracesourcetype for each entry that received a status
        // from this plugin.
        return "INQUIRY";
    }
}
