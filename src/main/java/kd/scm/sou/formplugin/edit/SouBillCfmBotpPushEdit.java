/*
 * Controls the bid confirmation bill's form: after binding, it shows or hides the trace-order
 * button and the pobillno/pcbillno fields based on a stored parameter and the CQ/XK configuration
 * checks. Before a "push", it blocks bills whose bid status is the END value, then runs the
 * conversion switch dialog with SouBidCfmBotpSwitchFun. After a successful "directnotice", it
 * chains straight into "push2".
 */
package kd.scm.sou.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.form.IPbdBotpSwitchPlugin;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.sou.common.SouBidCfmBotpSwitchFun;

/**
 * 招标审核单单据转换到采购订单、合同
 */
public class SouBillCfmBotpPushEdit extends AbstractBillPlugIn implements IPbdBotpSwitchPlugin {

    @Override
    public void afterBindData(EventObject e) {
        // souApplyBotp is true only when pur_updateparamconfig has a row whose paramkey is
        // souApplyBotp and whose paramvalue is Y.
        boolean souApplyBotp = QueryServiceHelper.exists(
                "pur_updateparamconfig",
                new QFilter[]{
                        new QFilter("paramkey", "=", "souApplyBotp")
                                .and(new QFilter("paramvalue", "=", "Y"))
                });
        // The trace-order button needs both the parameter and the CQ configuration; if either is
        // missing, it is hidden.
        if (souApplyBotp && ApiConfigUtil.hasCQScmConfig()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_traceorder"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_traceorder"});
        }
        // The CQ configuration hides both bill number fields, and only when CQ is absent does XK
        // hide pcbillno alone. With neither configuration, the fields keep their bound visibility.
        if(ApiConfigUtil.hasCQScmConfig()){
            this.getView().setVisible(Boolean.FALSE,new String[]{"pobillno"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"pcbillno"});
        }else if(ApiConfigUtil.hasXKScmConfig()){
            this.getView().setVisible(Boolean.FALSE,new String[]{"pcbillno"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operate_ = operate.getOperateKey();
        if ("push".equals(operate_)) {
            Object bidstatus = this.getModel().getValue("bidstatus");
            // Cancelling here stops the push before any conversion dialog opens, and the tip says
            // the bid has already failed.
            if (BidStatusEnum.END.getVal().equals(bidstatus)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("单据状态为已流标，无法下推。", "SouBillCfmBotpPushEdit_0", "scm-sou-formplugin", new Object[0]));
                return;
            }
            // Only the returned codes '3' (rows from different inquiry sources) and '4' (bill not
            // audited) add a tip here; any other code shows nothing from this method.
            char type = this.showPbdBotpForm(args, null, new SouBidCfmBotpSwitchFun());
            if ('3' == type) {
                this.getView().showTipNotification(ResManager.loadKDString("您所选择的分录包含不同询价来源，请重新选择。", "SouBillCfmBotpPushEdit_1", "scm-sou-formplugin", new Object[0]));
            } else if ('4' == type) {
                this.getView().showTipNotification(ResManager.loadKDString("您所选择的单据，单据状态不是“已审核”，请重新选择。", "SouBillCfmBotpPushEdit_2", "scm-sou-formplugin", new Object[0]));
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operate_k = args.getOperateKey();
        if ("directnotice".equals(operate_k)) {
            // push2 runs only when the notice operation succeeded, so a failed notice never starts
            // the second push.
            if (args.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("push2");
            }
        }
    }

}
