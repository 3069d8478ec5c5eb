/*
 * Reloads each chosen source bill in full and groups its qualifying selected entry rows by
 * supplier into new order objects. All orders are saved in one save operation. Only after that
 * save succeeds are the new order numbers written back to the source rows and the source bills
 * saved. orderSrcRows ties each order object to the rows it came from, so the write-back can find
 * them. The outcome is reported as a map of strings that the two service classes read.
 */
package kd.scm.sou.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 按所选分录生成采购订单（pur_order）：同一源单、同一供应商的分录生成一张订单，订单分录（billentry）关联来源分录，
 * 源单分录回写订单号（pobillno）。无供应商、数量不大于 0 或已生成过订单的分录不生成。
 */
final class PurOrderPushHelper {

    private static final String ORDER = "pur_order";
    private static final String ORDER_ENTRY = "billentry";

    private PurOrderPushHelper() {
    }

    /**
     * @param srcEntity 源单标识
     * @param entryKey 源单分录标识
     * @param bills 源单
     * @param entryIds 所选源单分录 id
     * @param botpRule 转换规则，可为空
     * @param supplierField 分录上的供应商字段
     * @param priceField 分录上的单价字段
     * @param taxPriceField 分录上的含税单价字段
     * @return title、message，成功时另有 succed 为 "true"
     */
    static Map<String, Object> push(String srcEntity, String entryKey, DynamicObject[] bills, Set<Long> entryIds, String botpRule,
                                    String supplierField, String priceField, String taxPriceField) {
        List<DynamicObject> srcBills = new ArrayList<>(bills.length);
        List<DynamicObject> orders = new ArrayList<>();
        // Keyed by the order object itself, linking each order to its source rows for the
        // write-back.
        Map<DynamicObject, List<DynamicObject>> orderSrcRows = new HashMap<>();
        for (DynamicObject bill : bills) {
            // Each bill is reloaded by primary key so its entry collection can be read, changed
            // and saved later.
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), srcEntity);
            srcBills.add(srcBill);
            // Created anew for each bill, so the same supplier on two bills yields two orders.
            // Insertion order keeps the orders in the order of their first rows.
            Map<Long, DynamicObject> supplierOrders = new LinkedHashMap<>();
            for (DynamicObject row : srcBill.getDynamicObjectCollection(entryKey)) {
                long supplierId = row.getLong(supplierField + "_id");
                BigDecimal qty = row.getBigDecimal("qty");
                // A row is used only if it was selected, has a supplier id other than 0, has a
                // quantity above zero and has an empty pobillno. The pobillno check keeps an
                // already pushed row from producing a second order.
                if (!entryIds.contains(row.getLong("id")) || supplierId == 0L || qty.signum() <= 0
                        || StringUtils.isNotBlank(row.getString("pobillno"))) {
                    continue;
                }
                // The first qualifying row of a supplier creates the order header, and later rows
                // for that supplier are appended to it.
                DynamicObject order = supplierOrders.computeIfAbsent(supplierId, k -> newOrder(srcBill, supplierId));
                DynamicObject orderRow = order.getDynamicObjectCollection(ORDER_ENTRY).addNew();
                orderRow.set("material", row.get("material"));
                orderRow.set("unit", row.get("unit"));
                orderRow.set("qty", qty);
                orderRow.set("price", row.getBigDecimal(priceField));
                orderRow.set("taxprice", row.getBigDecimal(taxPriceField));
                orderRow.set("taxrate", row.getBigDecimal("taxrate"));
                orderRow.set("taxrateid", row.get("taxrateid"));
                // Amounts are quantity times price with no rounding here, so quantity 3 at price
                // 2.50 gives 7.50.
                orderRow.set("amount", qty.multiply(row.getBigDecimal(priceField)));
                orderRow.set("taxamount", qty.multiply(row.getBigDecimal(taxPriceField)));
                // The link row stores the source entity, bill id and entry id, tying the order
                // entry back to its source entry.
                DynamicObject link = orderRow.getDynamicObjectCollection(ORDER_ENTRY + "_lk").addNew();
                link.set(ORDER_ENTRY + "_lk_stableid", srcEntity);
                link.set(ORDER_ENTRY + "_lk_sbillid", srcBill.getLong("id"));
                link.set(ORDER_ENTRY + "_lk_sid", row.getLong("id"));
                orderSrcRows.computeIfAbsent(order, k -> new ArrayList<>()).add(row);
            }
            orders.addAll(supplierOrders.values());
        }

        Map<String, Object> result = new HashMap<>(2);
        // Nothing qualified, so nothing is saved and the result has no succed key.
        if (orders.isEmpty()) {
            result.put("title", ResManager.loadKDString("生成采购订单失败。", "PurOrderPushHelper_0", "scm-sou-formplugin"));
            result.put("message", ResManager.loadKDString("所选分录没有可生成采购订单的数据：需有供应商、数量大于0且未生成过采购订单。",
                    "PurOrderPushHelper_1", "scm-sou-formplugin"));
            return result;
        }
        OperateOption option = OperateOption.create();
        // Without a rule, the save runs with default options.
        if (botpRule != null) {
            option.setVariableValue("ruleid", botpRule);
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", ORDER, orders.toArray(new DynamicObject[0]), option);
        // On failure the source bills are not saved, so their rows keep an empty pobillno and
        // still qualify on a later push.
        if (!operationResult.isSuccess()) {
            result.put("title", ResManager.loadKDString("生成采购订单失败。", "PurOrderPushHelper_0", "scm-sou-formplugin"));
            result.put("message", operationResult.getMessage());
            return result;
        }
        List<String> billNos = new ArrayList<>(orders.size());
        // The order numbers are those assigned in newOrder, read from the objects that were just
        // saved.
        for (DynamicObject order : orders) {
            billNos.add(order.getString("billno"));
            for (DynamicObject row : orderSrcRows.get(order)) {
                row.set("pobillno", order.getString("billno"));
            }
        }
        // Saving the reloaded bills stores the pobillno values set above.
        SaveServiceHelper.save(srcBills.toArray(new DynamicObject[0]));
        result.put("succed", "true");
        result.put("title", ResManager.loadKDString("生成采购订单成功。", "PurOrderPushHelper_2", "scm-sou-formplugin"));
        result.put("message", ResManager.loadKDString("已生成采购订单：{0}。", "PurOrderPushHelper_3", "scm-sou-formplugin",
                String.join(",", billNos)));
        return result;
    }

    /**
     * Builds an order header with the source org and currency, the supplier id, the current date
     * and status A. It then draws a number from the order code rule using the source org id.
     */
    private static DynamicObject newOrder(DynamicObject srcBill, long supplierId) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(ORDER);
        order.set("org", srcBill.get("org"));
        order.set("supplier", supplierId);
        order.set("curr", srcBill.get("curr"));
        order.set("billdate", TimeServiceHelper.now());
        order.set("billstatus", "A");
        // The number is requested after the other fields are set, since the code rule is given the
        // order object.
        order.set("billno", CodeRuleServiceHelper.getNumber(ORDER, order, String.valueOf(srcBill.getLong("org_id"))));
        return order;
    }
}
