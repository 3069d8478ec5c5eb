/*
 * Helpers for the price comparison bill (sou_compare): opening a related bill for viewing by id or
 * bill number, checking and pushing comparison bills to purchase orders through the shared push
 * helpers in SouCommonUtil, and recalculating each quoting supplier's adopted amount from the
 * material rows. setAdoptInfo only changes the passed rows; saving is left to the caller.
 */
package kd.scm.sou.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 比价单工具
 */
public class SouCompareBillUtil {

    /**
     * 查看单据：有 pkId 时按主键打开，否则按单据编号 billNo 查找
     */
    public static void showBillForm(Object billNo, String entityId, Object pkId, IFormView view) {
        // Without an entity id there is nothing to open, so the call returns silently.
        if (entityId == null || entityId.isEmpty()) {
            return;
        }
        if (pkId == null) {
            // billNo is matched through its string form, and only the first matching bill's id is
            // used.
            DynamicObject bill = QueryServiceHelper.queryOne(entityId, "id",
                    new QFilter[]{new QFilter("billno", "=", String.valueOf(billNo))});
            if (bill == null) {
                view.showTipNotification(MessageFormat.format(ResManager.loadKDString("单据（编号：{0}）不存在。",
                        "SouCompareBillUtil_0", "scm-sou-formplugin"), billNo));
                return;
            }
            pkId = bill.getLong("id");
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entityId);
        parameter.setPkId(pkId);
        // The bill always opens read-only in a new main tab.
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 比价单生成订单前的校验：须已审核、未生成下游订单
     */
    public static Map<String, Object> verifyEASOrder(DynamicObject[] bills) {
        List<String> errors = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Each unaudited bill adds its own message; all of them are collected before the
            // shared push check runs.
            if (!BillStatusEnum.AUDIT.getVal().equals(bill.getString("billstatus"))) {
                errors.add(MessageFormat.format(ResManager.loadKDString("单据（编号：{0}）未审核。", "SouCompareBillUtil_1",
                        "scm-sou-formplugin"), bill.getString("billno")));
            }
        }
        // The shared check also rejects bills that already have downstream orders and reports
        // whether a conversion rule must be chosen.
        return SouCommonUtil.verifyOrderPush("sou_compare", bills, errors);
    }

    /**
     * 整单下推生成采购订单，返回提示的 "title"、"message"
     */
    public static Map<String, Object> toMultOrder(DynamicObject[] bills, String botpRule) {
        // A null botpRule lets the shared helper pick the only enabled rule when there is exactly
        // one.
        return SouCommonUtil.pushBills("sou_compare", bills, botpRule);
    }

    /**
     * 按物料明细重算报价供应商的采纳金额（同一供应商明细含税金额按汇率折算后之和）及是否采纳（"1" 采纳，"2" 未采纳）
     */
    public static void setAdoptInfo(DynamicObjectCollection materialEntries, DynamicObjectCollection quoteEntries) {
        if (quoteEntries == null) {
            return;
        }
        for (DynamicObject quoteRow : quoteEntries) {
            long supplierId = quoteRow.getLong("entrysupplier_id");
            // Quote rows without a supplier keep their previous adopted values.
            if (supplierId == 0L) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : materialEntries) {
                if (row.getLong("supplier_id") == supplierId) {
                    // A zero rate is treated as 1 so dividing cannot fail. Example: tax amount 100
                    // and rate 0.5 give 200 when entryquotation is "1", and 50 otherwise.
                    BigDecimal exrate = row.getBigDecimal("exrate").signum() == 0 ? BigDecimal.ONE : row.getBigDecimal("exrate");
                    BigDecimal taxAmount = row.getBigDecimal("taxamount");
                    // 报价方式 "1"：汇率为本币兑报价币，折算时相除
                    sum = sum.add("1".equals(row.getString("entryquotation"))
                            ? taxAmount.divide(exrate, 10, RoundingMode.HALF_UP) : taxAmount.multiply(exrate));
                }
            }
            quoteRow.set("adoptamount", sum);
            // Any positive total marks the supplier as adopted; a supplier with no matching
            // material rows gets 0 and "2".
            quoteRow.set("isadopt", sum.signum() > 0 ? "1" : "2");
        }
    }
}
