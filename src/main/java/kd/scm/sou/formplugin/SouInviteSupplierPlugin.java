/*
 * Lets a bid bill ("sou_bidbill") or an inquiry bill invite suppliers. The same parameter map is
 * used whether the suppliers come from a pick scheme or from conditions. beforeDoOperation cancels
 * either invite when the bill is unsaved, and cancels the plan invite when no pick scheme is
 * chosen. After a successful operation, "pds_invitehelper" opens in a new main tab. When it closes
 * with action "invitesupplier", the supplier entry is rebuilt from the returned ids.
 */
package kd.scm.sou.formplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.common.util.OpenFormUtil;

/**
 * 招标单、询价单邀请供应商插件参数说明： appid/compkey/billid/billno/title/expertcount/isautorefresh/purorg/category
 */
public class SouInviteSupplierPlugin extends AbstractBillPlugIn {
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// The helper page opens only after the operation succeeds, which beforeDoOperation's
		// checks make possible only for a saved bill.
		if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
			switch (operateKey) {
			case "invitebyplan":
				//根据邀请参数打开选供应商页面
				this.openInviteSupplier();
				break;
			case "invitebycondition":
				this.selectSupplierByProject();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 根据邀请参数打开选供应商页面
	 */
	public void openInviteSupplier() {
		// The pick scheme is read as a Long from the model and passed on as "pickscheme".
		Map<String, Object> paramMap = this.getParamMap((Long) this.getModel().getValue("pickscheme_id"));
		OpenFormUtil.openDynamicPage(this.getView(), "pds_invitehelper", ShowType.MainNewTabPage, paramMap,
				new CloseCallBack(this, "invitesupplier"));
	}
	
	/**
	 * 根据弹窗参数组装供应商选择弹窗接口传参
	 */
	public Map<String, Object> getParamMap(Long pickSchemeId) {
		// The entity id picks the title field: "name" for bid bills, "inquirytitle" otherwise.
		DynamicObject billObj = this.getModel().getDataEntity(true);
		//弹窗接口传参
		Map<String, Object> paramMap = new HashMap<>(16);
		paramMap.put("appid", "sou");
		paramMap.put("compkey", this.getView().getEntityId());
		paramMap.put("billid", billObj.getPkValue());
		paramMap.put("billno", billObj.getString("billno"));
		String title;
		//招标单取名称，询价单取询价标题
		if ("sou_bidbill".equals(this.getView().getEntityId())) {
			title = billObj.getString("name");
		} else {
			title = billObj.getString("inquirytitle");
		}
		paramMap.put("title", title);
		//若有专家数要传
		if (billObj.getLong("expertcount") > 0) {
			paramMap.put("expertcount", this.getModel().getValue("expertcount"));
		}
		paramMap.put("isautorefresh", "1");
		Set<Long> purOrgIds = new HashSet<>(1);
		// Purchase organisation is sent as a one-element set holding the bill's org id.
		purOrgIds.add(billObj.getLong("org.id"));
		paramMap.put("purorg", purOrgIds);
		//获取物料集合，物料分录标识招标和询价一致
		 DynamicObjectCollection rows = billObj.getDynamicObjectCollection("materialentry");
		 //获取物料品类
		 Set<Long> categoryIds = rows.stream().map(e->e.getLong("material.group.id")).collect(Collectors.toSet());
		 paramMap.put("category", categoryIds);
		 //若有抽取供应商方案要传
		 if (pickSchemeId != null && pickSchemeId != 0) {
			 paramMap.put("pickscheme", pickSchemeId);
		 }
		 //获取物料集合
		 Set<Long>  materialIds = rows.stream().map(e->e.getLong("material.id")).collect(Collectors.toSet());
		 paramMap.put("material", materialIds);
		 //参数管理维度
		 paramMap.put("managetype", "1");
		 return paramMap;
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// Only a Map returned under "invitesupplier" rebuilds the entry; closing without return
		// data leaves the rows as they are.
		if ("invitesupplier".equals(actionId) && returnData instanceof Map) {
			//关闭弹窗界面，关闭界面有赋值才创建供应商报价分录
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			List<Long> supplierIds = (List<Long>) returnDataMap.get("supplier");
			this.createSupplierEntry(supplierIds);
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		//操作按钮事件
		switch (operateKey) {
		case "invitebyplan":
			Object pkValue = this.getModel().getDataEntity().getPkValue();
			//打开页面前判断单据是否保存，否则提示保存并取消事件
			if (pkValue == null || (Long) pkValue == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("该单据未保存，请先保存单据后，再抽取供应商。", "SouInviteSupplierHelper_0", "scm-src-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			//是否选择了抽取供应商未选则提示并取消事件
			Long pickSchme = this.getModel().getDataEntity().getLong("pickscheme_id");
			// A pick scheme is required only for the plan-based invite.
			if (pickSchme == null || pickSchme == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择供应商抽取方案。", "SouInviteSupplierHelper_1", "scm-sou-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			break;
		case "invitebycondition":
			Object pkId = this.getModel().getDataEntity().getPkValue();
			//打开页面前判断单据是否保存，否则提示保存并取消事件
			if (pkId == null || (Long) pkId == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("该单据未保存，请先保存单据后，再抽取供应商。", "SouInviteSupplierHelper_3", "scm-src-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}

	}
	
	private void selectSupplierByProject() {
		//获取参数
		Map<String, Object> paramMap = this.getParamMap(null);
		//打开供应商选择界面
		OpenFormUtil.openDynamicPage(this.getView(), "pds_invitehelper", ShowType.MainNewTabPage, paramMap,
				new CloseCallBack(this, "invitesupplier"));
	}
	
	
	/**
	 * 邀请供应商赋值
	 * @param supplierIds 供应商id集合
	 */
	public void createSupplierEntry(List<Long> supplierIds) {
		String entityId = this.getView().getEntityId();
		//分录标识与供应商字段标识用于区分招标和询价
		String entryentity;
		String supplier;
		// Bid bills keep suppliers in "supquoentry"/"entrysupplier"; inquiry bills use
		// "entryentity"/"supplier".
		if ("sou_bidbill".equals(entityId)) {
			entryentity = "supquoentry";
			supplier = "entrysupplier";
		} else {
			entryentity = "entryentity";
			supplier = "supplier";
		}
		// Existing rows are deleted before the empty check, so returning no suppliers leaves the
		// entry empty.
		this.getModel().deleteEntryData(entryentity);
		if(supplierIds == null || supplierIds.size() == 0) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		//新建分录赋值
		for (long supplierId : supplierIds) {
			// Each returned id gets its own new row, in list order.
			int row = model.createNewEntryRow(entryentity);
			model.setValue(supplier, supplierId, row);
		}

	}
}
