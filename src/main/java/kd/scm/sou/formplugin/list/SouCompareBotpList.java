/*
 * List plugin for comparison bills (sou_compare). It uses the same parameter-driven toggle for the
 * trace toolbar item. Before either "push" or "pushcontract" it blocks the selection if any linked
 * inquiry bill has ended. Ended status is read from sou_inquiry through each comparison bill's
 * inquiryno. When the check passes, it runs showPbdBotpForm with a contract-specific switch
 * function for pushcontract and the general one for push, then shows error notifications for two
 * of the returned codes.
 */
package kd.scm.sou.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.form.IPbdBotpSwitchPlugin;
import kd.scm.common.form.PbdBotpSwitchFun;
import kd.scm.soucore.func.PbdContactBotpSwitchFun;

public class SouCompareBotpList extends AbstractListPlugin implements IPbdBotpSwitchPlugin {
    @Override
    public void afterBindData(EventObject e) {
        // A pur_updateparamconfig row with paramkey souApplyBotp and value Y shows tbltraceorder;
        // otherwise it is hidden.
        boolean souApplyBotp = QueryServiceHelper.exists(
                "pur_updateparamconfig",
                new QFilter[]{
                        new QFilter("paramkey", "=", "souApplyBotp").and(
                                new QFilter("paramvalue", "=", "Y"))});
        if (souApplyBotp) {
            getView().setVisible(Boolean.TRUE, "tbltraceorder");
        } else {
            getView().setVisible(Boolean.FALSE, "tbltraceorder");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

        // Both conversions share one ended check, so neither can start from a comparison whose
        // inquiry has ended.
        if ("push".equals(operateKey) || "pushcontract".equals(operateKey)) {
            if (validateStatus(args)) {
                args.setCancel(true);
                return;
            }
            // The operation key picks the switch function: PbdContactBotpSwitchFun for
            // pushcontract, PbdBotpSwitchFun for everything else that reaches here.
            char type = showPbdBotpForm(args, null,
                    "pushcontract".equals(operateKey) ? new PbdContactBotpSwitchFun() : new PbdBotpSwitchFun());
            // Only codes '3' and '4' produce a message here; other codes are silent in this
            // plugin.
            if ('3' == type) {
                getView().showErrorNotification(ResManager.loadKDString("您所选择的分录包含不同询价来源，请重新选择。",
                        "SouCompareBotpList_0", "scm-sou-formplugin", new Object[0]));
            } else if ('4' == type) {
                getView().showErrorNotification(ResManager.loadKDString("您所选择的单据，单据状态不是“已审核”，请重新选择。",
                        "SouCompareBotpList_1", "scm-sou-formplugin", new Object[0]));
            }
        }
    }

    /**
     * @return 验证是否含有终止单据
     */
    private boolean validateStatus(BeforeDoOperationEventArgs args) {
        Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
        QFilter idfilter = new QFilter("id", "in", primaryKeyValues);
        // The comparison bill has no status of its own to test here; each one supplies an
        // inquiryno that is matched against sou_inquiry.billno.
        DynamicObjectCollection bills = QueryServiceHelper.query("sou_compare",
                "inquiryno,billno", idfilter.toArray());
        ArrayList<String> inquiryNoList = new ArrayList<>();
        HashMap<String, String> noMap = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            inquiryNoList.add(bill.getString("inquiryno"));
            // noMap maps an inquiry number back to a comparison bill number. If two selected
            // comparisons share an inquiry number, the last put wins, so the message names only
            // one of them.
            noMap.put(bill.getString("inquiryno"), bill.getString("billno"));
        }
        QFilter billnoFilter = new QFilter("billno", "in", inquiryNoList);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sou_inquiry",
                "billno,bizstatus", billnoFilter.toArray());
        ArrayList<String> validateList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Ended means the inquiry's bizstatus equals BizStatusEnum.END's value.
            if (BizStatusEnum.END.getVal().equals(dynamicObject.getString("bizstatus"))) {
                validateList.add(dynamicObject.getString("billno"));
            }
        }
        if (!validateList.isEmpty()) {
            // The message shows comparison numbers, not inquiry numbers. For example, if inquiry
            // Q1 has ended and comparison C1 references it, the text gets "C1".
            for (int i = 0; i < validateList.size(); i++) {
                if (i == 0) {
                    sb.append(noMap.get(validateList.get(i)));
                } else {
                    sb.append(",").append(noMap.get(validateList.get(i)));
                }
            }
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("存在询价单已终止单据（编码：%1$s），请重新选择。",
                            "SouCompareBotpList_2", "scm-sou-formplugin", new Object[0]), sb.toString()));
            // True makes beforeDoOperation cancel the operation.
            return true;
        }
        return false;
    }
}
