/*
 * Controls whether the comparison bill shows its trace-order button, and guards the "push" and
 * "pushcontract" operations. After data is bound, "bar_traceorder" is shown only when a
 * pur_updateparamconfig row has paramkey souApplyBotp with value Y and
 * ApiConfigUtil.hasCQScmConfig() is true. Before either push operation, the bill's inquiry number
 * is checked against sou_inquiry. If that inquiry has the END business status, the operation is
 * cancelled with a message. Otherwise showPbdBotpForm is called, and its result code picks an
 * error notification.
 */
package kd.scm.sou.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.form.IPbdBotpSwitchPlugin;
import kd.scm.common.form.PbdBotpSwitchFun;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.soucore.func.PbdContactBotpSwitchFun;

public class SouCompareBotpPushEdit extends AbstractBillPlugIn implements IPbdBotpSwitchPlugin {
	
	@Override
	public void afterBindData(EventObject e) {
		
		// Both conditions are joined with and, so one config row must carry the key and the value
		// Y together.
		boolean existSouApplyBotp = QueryServiceHelper.exists("pur_updateparamconfig", new QFilter[] { new QFilter("paramkey", "=", "souApplyBotp").and(new QFilter("paramvalue", "=", "Y")) });
		if (existSouApplyBotp && ApiConfigUtil.hasCQScmConfig()) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"bar_traceorder"});
		}else {
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_traceorder"});
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args){
		AbstractOperate formOperate = (AbstractOperate)args.getSource();
		String operate = formOperate.getOperateKey();
		// Any other operation key passes through without checks.
		if ("push".equals(operate)||"pushcontract".equals(operate)) {
			String inquiryNo = String.valueOf(this.getModel().getValue("inquiryno"));
			if (isInquiryEnd(inquiryNo)) {
				// Cancelling and returning here means showPbdBotpForm is never reached for an
				// ended inquiry.
				args.setCancel(true);
				String billName = this.getView().getModel().getDataEntityType().getDisplayName().getLocaleValue();
				this.getView().showMessage(String
						.format(ResManager.loadKDString("%1$s对应的询价单已经终止，不允许生成下游单据。",
								"SouCompareBotpPushEdit_3", "scm-sou-formplugin", new Object[0]), billName));
				return;
			}
			// The switch function depends on the operation: "pushcontract" gets
			// PbdContactBotpSwitchFun and "push" gets PbdBotpSwitchFun.
			char show = this.showPbdBotpForm(args, null, "pushcontract".equals(operate) ? new PbdContactBotpSwitchFun() : new PbdBotpSwitchFun());
			// Code '3' reports entries from different inquiry sources and '4' reports a bill that
			// is not audited; any other code shows nothing here.
			if ('3' == show) {
				this.getView().showErrorNotification(ResManager.loadKDString("您所选择的分录包含不同询价来源，请重新选择。", "SouCompareBotpList_0", "scm-sou-formplugin", new Object[0]));
			} else if ('4' == show) {
				this.getView().showErrorNotification(ResManager.loadKDString("您所选择的单据，单据状态不是“已审核”，请重新选择。", "SouCompareBotpList_1", "scm-sou-formplugin", new Object[0]));
			}
		}
	}
	
	/**
	 * Returns true only for a non-blank number that matches a sou_inquiry row in END status; a
	 * blank number returns false, so the push goes ahead.
	 */
	protected boolean isInquiryEnd(String inquiryNo) {
		if(StringUtils.isNotBlank(inquiryNo)) {
			QFilter filter = new QFilter("billno", "=", inquiryNo);
			filter.and("bizstatus", "=", BizStatusEnum.END.getVal());
			DynamicObject inquiryData = QueryServiceHelper.queryOne("sou_inquiry", "id", new QFilter[] {filter});
			return inquiryData != null;
		}
		return false;
	}
}
