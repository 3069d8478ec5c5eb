/*
 * Terminates an inquiry bill from a confirmation popup. A "confirm" operation shows an OK/Cancel
 * box. Only when its callback returns Yes under id "confirmend" does confirm() load the bill named
 * by the "inquiryBillId" custom parameter. If the chosen result is "A", confirm() marks the
 * header, one supplier row per supplier and every material row as ended. Whatever the result, it
 * records the decision details and saves without a rights check. Only after a successful save does
 * it remove the linked EAS data, close the popup, notify suppliers, run the "sendmsgforend"
 * operation and, under one configuration, update the purchase-application status.
 */
package kd.scm.sou.formplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.helper.platform.PlatFormEnvironmentHelper;
import kd.scm.common.helper.pmapply.InquiryFactory;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdate;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdateFactory;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.sou.common.SouSendMessageUtil;
import kd.scm.sou.common.helper.OperateExecuteHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SouInquiryEndPlugin extends AbstractFormPlugin {
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
		if (operateKey.equals("confirm")) {
			// This only asks the user; termination itself runs later in confirmCallBack, once the
			// box closes with id "confirmend".
			this.getView().showConfirm(ResManager.loadKDString("确认终止？", "SouInquiryEndPlugin_0", "scm-sou-formplugin", new Object[0]), MessageBoxOptions.OKCancel, 
					new ConfirmCallBackListener("confirmend"));
		}
		
	}

	/**
	 * 确认终止
	 */
	private void confirm() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		
		// Null means the popup was opened without an "inquiryBillId" parameter; in that case
		// nothing is changed or saved.
		DynamicObject inquiryBill = this.getSouInquiryBillForSave();
		if (inquiryBill != null) {	
			
			String bizStatus = inquiryBill.getString("bizstatus");
		
			Object result = model.getValue("result");
			// Only result "A" changes any status. Any other value still records suggestion,
			// decider and date and saves the bill, leaving its statuses as they were.
			if (result != null && "A".equals(result.toString())) {
				
				// A bill already ended is rejected before any field is set, so nothing is saved.
				if (bizStatus.equals(BizStatusEnum.END.getVal())) {
					view.showErrorNotification(ResManager.loadKDString("已终止，无需终止。", "SouInquiryEndPlugin_1", "scm-sou-formplugin", new Object[0]));
					return;
				}
				// 设置主表
				inquiryBill.set("bizstatus", BizStatusEnum.END.getVal());
				
				setEntryEntityStatus(inquiryBill);
				
				//设置物料信息
				setMaterialEntryStatus(inquiryBill);
			} 
			
			// The terminate text, decider and decision date are written for every outcome, using
			// the server time and the current user id.
			Date currDate = TimeServiceHelper.getCurrentSystemTime();
			inquiryBill.set("terminate", model.getValue("suggestion"));
			inquiryBill.set("decider", RequestContext.get().getUserId());
			inquiryBill.set("decidedate", currDate);
			
			// The save skips the permission check. Every later step depends on its success, so a
			// failed save leaves EAS data, messages and the popup untouched.
			OperationResult operationResult = OperateExecuteHelper.triggerSaveBackendIgnoreRights("sou_inquiry",
					new DynamicObject[] {inquiryBill});
			if (operationResult.isSuccess()) {
				//删除EAS信息
				deleteEASInfo(inquiryBill);
				// 关闭弹出页面
				view.close();
				
				//操作成功后，发送消息
				beforeSendMessage(inquiryBill);
				
				//调用终止消息执行操作
				OperateOption option = OperateOption.create();
				// "isStrict" is passed as "false" to the "sendmsgforend" operation through its
				// option variables.
				option.setVariableValue("isStrict", "false");
				OperationServiceHelper.executeOperate("sendmsgforend", "sou_inquiry", new DynamicObject[] {inquiryBill}, option);

				// The purchase-application status update runs only when both the CQ SCM
				// configuration check and the platform check pass.
				if (ApiConfigUtil.hasCQScmConfig() && PlatFormEnvironmentHelper.isXHPlatForm()) {
					PmApplyStatusUpdateFactory pmApplyStatusUpdateFactory = new InquiryFactory();
					PmApplyStatusUpdate pmApplyStatusUpdate = pmApplyStatusUpdateFactory.create("sou_inquiry", "terminate", "", new DynamicObject[] {inquiryBill});
					pmApplyStatusUpdate.execute();
				}
			}
		}	
	}

	/**
	 * 设置物料分录状态
	 */
	private void setMaterialEntryStatus(DynamicObject inquiryBill) {

		// Every material row is set to ended, whether or not it was already ended.
		DynamicObjectCollection materialentry = inquiryBill.getDynamicObjectCollection("materialentry");
		for (DynamicObject row:materialentry){
			row.set("entrybizstatus", BizStatusEnum.END.getVal());
		}

	}

	/**
	 * 终止时删除EAS数据
	 */
	protected void deleteEASInfo(DynamicObject bidBill){
		// 删除EAS中关联的询价单id及询价物料分录id
		if (ApiConfigUtil.hasEASConfig()) {
			// Nothing is sent unless an EAS configuration exists. The sets collapse repeated ids.
			// For example, three material rows drawn from two source bills give two ids under
			// "inquiry" and up to three under "inquirysrcentry".
			DynamicObject  inquiryEntry = null;
			Set<String> srcBillidSet = new HashSet<String>(1024);// 询价单id
			Set<String> srcBillEntryidSet = new HashSet<String>(1024);// 询价物料id
			DynamicObjectCollection inquiryCol = bidBill.getDynamicObjectCollection("materialentry");
			for(int j = 0;j <inquiryCol.size();j++) {
				inquiryEntry = inquiryCol.get(j);
				srcBillidSet.add(inquiryEntry.getString("srcbillid"));
				srcBillEntryidSet.add(inquiryEntry.getString("srcentryid"));
			}
			Map<String, Object> param = new HashMap<>();
			Map<String, Object> dataMap = new HashMap<>();
			dataMap.put("inquiry",srcBillidSet);
			dataMap.put("inquirysrcentry",srcBillEntryidSet);
			param.put("data",dataMap);
			// The payload carries code 200 next to the "data" map of both id sets.
			param.put("code",200);
			ApiUtil.souBillDeleteEAS(param);
		}
	}

	/**
	 * 向供应商发送询价终止消息
	 */
	private void beforeSendMessage(DynamicObject inquiryBill) {
		// Only quotes for this bill number that are in bill status "C" and have a material entry
		// in status "A" are notified.
		String billNo = inquiryBill.getString("billno");
		DynamicObjectCollection quoteBills = QueryServiceHelper.query("quo_quote",
				"id,billno,creator,modifier,auditor,bizpartner",
				new QFilter[]{new QFilter("inquiryno", "=", billNo)
						.and("materialentry.entrystatus", "=", "A")
						.and("billstatus", "=", "C")});
		// The initial sizes are only capacity hints: one bill number and partner per quote, and
		// three users per quote.
		Set<String> handledQuoteBillNos = new HashSet<>(quoteBills.size());
		Set<Long> userPkId = new HashSet<>(quoteBills.size() * 3);
		Set<Long> bizpartnerIds = new HashSet<>(quoteBills.size());

		// 单据供应商范围
		String supscope = inquiryBill.getString("supscope");
		// With supplier scope "2", the partners of the bill's own supplier rows and their admin
		// users are also notified. Rows without a supplier are skipped.
		if ("2".equals(supscope)) {
			DynamicObjectCollection entryCol = inquiryBill.getDynamicObjectCollection("entryentity");
			for (DynamicObject row : entryCol) {
				if (row.getDynamicObject("supplier") != null)
					bizpartnerIds.add(row.getDynamicObject("supplier").getLong("bizpartner_id"));
			}
			List<Long> adminPks = BizPartnerUtil.getAdminSupUserIdsByBizPartner(bizpartnerIds);
			userPkId.addAll(adminPks);
		}

		for (DynamicObject quoteBill : quoteBills) {
			String quoteBillNo = quoteBill.getString("billno");
			// Set.add returns false for a bill number already handled, so a quote that appears in
			// several result rows adds its people once.
			if (handledQuoteBillNos.add(quoteBillNo)) {
				Long bizpartnerId = quoteBill.getLong("bizpartner");
				bizpartnerIds.add(bizpartnerId);
				Long creator = quoteBill.getLong("creator");
				Long modifier = quoteBill.getLong("modifier");
				Long auditor = quoteBill.getLong("auditor");
				// Creator, modifier and auditor all go into one set, so the same user in several
				// roles is messaged once.
				userPkId.add(creator);
				userPkId.add(modifier);
				userPkId.add(auditor);
			}
		}

		// The message is sent only when at least one partner and one user were found.
		if (!bizpartnerIds.isEmpty() && !userPkId.isEmpty()) {
			String content = MessageFormat.format(ResManager.loadKDString("您的询价单{0}已由采购方终止，请知悉。", "SouInquiryEndPlugin_2", "scm-sou-formplugin", new Object[0]), billNo);
			Map<String, String> msgParams = new HashMap<>();
			DynamicObject person = inquiryBill.getDynamicObject("person");
			// The sender is the bill's person, or the bill creator when no person is set.
			if (person != null) {
				msgParams.put("senderId", String.valueOf(person.getPkValue()));
				msgParams.put("senderName", person.getString("name"));
			} else {
				DynamicObject inquiryCreator = inquiryBill.getDynamicObject("creator");
				msgParams.put("senderId", String.valueOf(inquiryCreator.getPkValue()));
				msgParams.put("senderName", inquiryCreator.getString("name"));
			}
			msgParams.put("title", ResManager.loadKDString("询价终止通知", "SouInquiryEndPlugin_3", "scm-sou-formplugin", new Object[0]));
			msgParams.put("content", content);
			// The desktop link opens the quo_inquiry form for this bill id. The mobile link below
			// adds "type=report", plus the account id when the request has one.
			msgParams.put("contentUrl", RequestContext.get().getClientUrl() + "?formId=" + "quo_inquiry"
					+ "&pkId=" + inquiryBill.getLong("id"));
			msgParams.put("toMob", "true");
			StringBuilder mobUrl = new StringBuilder();
			String domainContextUrl = UrlService.getDomainContextUrl();
			mobUrl.append(domainContextUrl);
			mobUrl.append("/index.html?formId=quo_inquiry&pkId=").append(inquiryBill.getPkValue()).append("&type=report");
			String accountId = RequestContext.get().getAccountId();
			if (accountId != null) {
				mobUrl.append('&').append("accountId=").append(accountId);
			}
			msgParams.put("mobContentUrl", mobUrl.toString());
			msgParams.put("hasBizDataId","false");
			SouSendMessageUtil.sendMessage(bizpartnerIds, new ArrayList<>(userPkId), msgParams);
		}

	}

	/**
	 * 设置供应商终止状态
	 */
	private void setEntryEntityStatus(DynamicObject inquiryBill){

		// Supplier rows are grouped by supplier_id, keeping the row with the highest entrycount.
		// Only that row per supplier is marked ended. For example, two rows for one supplier with
		// entrycount 1 and 2 leave the first untouched and end the second. On a tie, the first row
		// stays because the comparison is strict.
		DynamicObjectCollection supplierInfo = inquiryBill.getDynamicObjectCollection("entryentity");
		Map<String, DynamicObject> midSupplierInfoMap = new HashMap<>();
		if (supplierInfo != null){
			supplierInfo.forEach(info -> {
				DynamicObject dynamicObject = midSupplierInfoMap.get(info.getString("supplier_id"));
				if (dynamicObject == null){
					midSupplierInfoMap.put(info.getString("supplier_id"), info);
				}else {
					if (dynamicObject.getInt("entrycount") < info.getInt("entrycount")){
						midSupplierInfoMap.put(info.getString("supplier_id"), info);
					}
				}
			});
		}

		midSupplierInfoMap.values().forEach(info -> {
			if (info != null){
				info.set("supplierbizstatus", BizStatusEnum.END.getVal());
			}
		});
	}

	/**
	 * 获取待保存的询价单
	 */
	private DynamicObject getSouInquiryBillForSave() {
		this.getParams();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		Object inquiryBillIdObj = param.get("inquiryBillId");
		if (inquiryBillIdObj == null) {
			return null;
		}
		// A non-numeric "inquiryBillId" makes Long.valueOf throw, so the popup fails rather than
		// returning null.
		Long billId = Long.valueOf(inquiryBillIdObj.toString());
		return BusinessDataServiceHelper.loadSingle(billId, "sou_inquiry");
	}

	/**
	 * 获取要查询的参数
	 */
	private Map<String, Map<String, Object>> getParams() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		Object inquiryBillIdObj = param.get("inquiryBillId");
		if (inquiryBillIdObj == null) {
			return null;
		}
		// The result has the shape {"id": {"=": billId}}; null is returned when no bill id was
		// passed.
		Map<String, Map<String, Object>> params = new HashMap<>(2);
		Map<String, Object> idMap = new HashMap<>(1);
		idMap.put("=", Long.parseLong(inquiryBillIdObj.toString()));
		params.put("id", idMap);
		return params;
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Any other callback id, or a non-Yes result, leaves the bill unchanged.
		if ("confirmend".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
			confirm();
		}
	}

}
