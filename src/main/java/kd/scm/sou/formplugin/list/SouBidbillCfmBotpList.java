/*
 * List plugin for bid confirmation bills (sou_bidbillcfm). On bind it shows or hides the trace
 * toolbar item from a stored parameter. Before a push it refuses any selection that holds an ended
 * bill; otherwise it passes control to the shared showPbdBotpForm conversion flow with
 * SouBidCfmBotpSwitchFun and turns two of its return codes into tips. After a successful direct
 * notice it starts the push2 operation on the same view.
 */
package kd.scm.sou.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.form.IPbdBotpSwitchPlugin;
import kd.scm.sou.common.SouBidCfmBotpSwitchFun;

public class SouBidbillCfmBotpList extends AbstractListPlugin implements IPbdBotpSwitchPlugin {

    @Override
    public void afterBindData(EventObject e) {
        // Only existence is checked: a pur_updateparamconfig row with paramkey souApplyBotp and
        // paramvalue Y shows tbltraceorder. No row, or any other value, hides it, and the check
        // runs again on every rebind.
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

        if ("push".equals(operateKey)) {
            // The ended-bill check runs before the conversion form, so that form is never opened
            // for a selection holding an ended bill; cancelling stops the push.
            if (validateStatus(args)) {
                args.setCancel(true);
                return;
            }
            // showPbdBotpForm reports its outcome as a char. Here only '3' and '4' add a tip; any
            // other code shows nothing from this plugin.
            char type = showPbdBotpForm(args, null, new SouBidCfmBotpSwitchFun());
            if ('3' == type) {
                getView().showTipNotification(ResManager.loadKDString("您所选择的分录包含不同竞价来源，请重新选择。",
                        "SouBidbillCfmBotpList_0", "scm-sou-formplugin", new Object[0]));
            } else if ('4' == type) {
                getView().showTipNotification(ResManager.loadKDString("您所选择的单据，单据状态不是“已审核”，请重新选择。",
                        "SouBidbillCfmBotpList_1", "scm-sou-formplugin", new Object[0]));
            }
        }
    }

    /**
     * @return 验证是否含有终止单据
     */
    private boolean validateStatus(BeforeDoOperationEventArgs args) {
        // One query loads bill number and bid status for every selected primary key.
        Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
        QFilter idfilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObjectCollection bills = QueryServiceHelper.query("sou_bidbillcfm",
                "billno,bidstatus", idfilter.toArray());
        ArrayList<String> validateList = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // A bill counts as ended when its bidstatus string equals BidStatusEnum.END's value;
            // its billno is collected for the message.
            if (BidStatusEnum.END.getVal().equals(bill.getString("bidstatus"))) {
                validateList.add(bill.getString("billno"));
            }
        }

        StringBuilder sb = new StringBuilder();
        if (!validateList.isEmpty()) {
            // Joins numbers with commas and no trailing separator, e.g. A1 and A2 become "A1,A2",
            // which fills %1$s in the message.
            for (int i = 0; i < validateList.size(); i++) {
                if (i == 0) {
                    sb.append(validateList.get(i));
                } else {
                    sb.append(",").append(validateList.get(i));
                }
            }
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("存在已终止单据（编号：%1$s），请重新选择。",
                            "SouBidbillCfmBotpList_2", "scm-sou-formplugin", new Object[0]), sb.toString()));
            // True tells beforeDoOperation to cancel. False comes back when nothing matched,
            // including an empty query result.
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        // push2 runs only after a successful directnotice; a failed result leaves the view as it
        // is.
        if ("directnotice".equals(operateKey)) {
            if (e.getOperationResult().isSuccess()) {
                getView().invokeOperation("push2");
            }
        }
    }

}
