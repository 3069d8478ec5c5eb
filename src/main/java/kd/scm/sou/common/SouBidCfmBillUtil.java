/*
 * Checks bid award bills before they are pushed to purchase orders, runs the push, and records the
 * result by updating the bid status and saving. verifyEASOrder collects per-bill errors and passes
 * them with the bills to SouCommonUtil.verifyOrderPush; toOrder calls SouCommonUtil.pushBills and
 * hands its outcome to dealReturnResult, which either shows the message or marks and saves the
 * bills.
 */
package kd.scm.sou.common;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 竞价定标单下推订单
 */
public class SouBidCfmBillUtil {

    /**
     * 生成订单前的校验：须已审核、已定标，且未生成下游订单
     */
    public static Map<String, Object> verifyEASOrder(DynamicObject[] bills) {
        // At most one error per bill: the audit check comes first, so an unaudited bill reports
        // only that and its bid status is not checked.
        List<String> errors = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            if (!BillStatusEnum.AUDIT.getVal().equals(bill.getString("billstatus"))) {
                errors.add(MessageFormat.format(ResManager.loadKDString("单据（编号：{0}）未审核。", "SouBidCfmBillUtil_0",
                        "scm-sou-formplugin"), billNo));
            } else if (!BidStatusEnum.CONFIRMED.getVal().equals(bill.getString("bidstatus"))) {
                errors.add(MessageFormat.format(ResManager.loadKDString("单据（编号：{0}）不是已定标状态。", "SouBidCfmBillUtil_1",
                        "scm-sou-formplugin"), billNo));
            }
        }
        return SouCommonUtil.verifyOrderPush("sou_bidbillcfm", bills, errors);
    }

    /**
     * 处理下推结果：message 为空表示成功，单据竞价状态改为 status，在重新加载的单据上保存（保留下推回写的订单号），
     * 提示成功；否则提示 message
     *
     * @param entryKey 下推的分录
     */
    public static void dealReturnResult(String message, DynamicObject[] bills, String entryKey, IFormView view,
            String status) {
        // A null, empty or whitespace-only message counts as success; anything else is shown and
        // nothing is saved.
        if (message != null && !message.trim().isEmpty()) {
            view.showMessage(message);
            return;
        }
        DynamicObject[] saved = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            // The status is set on the caller's objects and on freshly loaded copies, but only the
            // copies are saved, so other edits on the passed objects are not written.
            bills[i].set("bidstatus", status);
            saved[i] = BusinessDataServiceHelper.loadSingle(bills[i].getPkValue(), "sou_bidbillcfm");
            saved[i].set("bidstatus", status);
        }
        SaveServiceHelper.save(saved);
        // The reported count is the number of bills passed in.
        view.showSuccessNotification(MessageFormat.format(ResManager.loadKDString("{0}张单据已生成下游订单。",
                "SouBidCfmBillUtil_2", "scm-sou-formplugin"), bills.length));
    }

    /**
     * 按转换规则（可为空）下推生成采购订单，成功后单据为已执行
     */
    public static void toOrder(DynamicObject[] bills, String entryKey, String botpRuleNumber, IFormView view) {
        Map<String, Object> result = SouCommonUtil.pushBills("sou_bidbillcfm", bills, botpRuleNumber);
        // Success is the text "true" under key succed; it becomes an empty message, so
        // dealReturnResult marks the bills executed, otherwise the push message is shown.
        dealReturnResult("true".equals(result.get("succed")) ? "" : String.valueOf(result.get("message")), bills, entryKey, view,
                BidStatusEnum.EXECUTED.getVal());
    }
}
