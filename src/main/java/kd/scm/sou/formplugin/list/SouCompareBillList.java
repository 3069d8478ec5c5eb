/*
 * Backs the list of sou_compare bills: it checks the selected rows before toolbar actions run,
 * pushes audited bills to orders, traces related quotes and inquiries, and starts a data-upgrade
 * job. When a push or submit button is pressed, beforeItemClick checks the selected bills for
 * potential suppliers and repeated IP addresses. It then either cancels the action or pauses
 * submit behind a confirm box, and confirmCallBack resumes submit. After an operation succeeds,
 * afterDoOperation routes to toOrder, the downstream trace or trackUp. toOrder may push directly
 * or open a rule picker, whose closedCallBack pushes with the chosen rule. The methods share no
 * fields: each step reads the current selection of the billlistap list again.
 */
package kd.scm.sou.formplugin.list;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.platform.PlatFormEnvironmentHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouCompareBillUtil;
import kd.scm.sou.common.SouPermUtil;
import kd.scm.sou.common.helper.IPRepeatHelper;
import kd.scm.sou.formplugin.ext.imp.DefaultSouComparePushNoticeVerify;
import kd.scm.sou.service.SouCompareToERPOrderService;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scm.sou.extpoint.ISouComparePushNoticeVerify;

/**
 * 中标通知单列表插件（废弃）
 */
@SdkDeprecated
public class SouCompareBillList extends SouCoreBillListPlugin {

	/**
	 * Action id given to the rule-picker dialog's close callback; closedCallBack matches it to
	 * push with the rule the user picked.
	 */
	private static final String ACTION_BOTPLIST = "botpList";
	/**
	 * Id of the confirm box raised when submit is paused; confirmCallBack matches it to re-run
	 * submit.
	 */
	private static final String CONFIRMCALLBACK = "CONFIRMCALLBACK";
	/**
	 * Close-callback id of the upgrade job form; closedCallBack answers it with a success notice
	 * and a refresh.
	 */
	private static final String UPGRADE_TRACE_CALLBACK="upgradetrace_closeback";

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Only the upgradetrace button is handled here; every other key is left to the parent
		// plugin.
		if ("upgradetrace".equals(evt.getItemKey())) {
			dispatchInquiryTraceUpgrade();
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {

		// Setting cancel on this event stops the button's operation before it runs, which is how
		// both checks below block an action.
		super.itemClick(evt);
		final String itemKey = evt.getItemKey();
		BillList list = this.getView().getControl("billlistap");
		// 获取中标通知单列表选中行
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		// Only one of these two push buttons is visible at a time (see afterBindData), and both
		// get the same potential-supplier check.
		if ("tbltoorder".equals(itemKey) || "baritemap".equals(itemKey)) {
			StringBuilder errorInfo = new StringBuilder();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			for (Object pkId : primaryKeyValues) {
				QFilter[] quoteFilters = {new QFilter("id", "in", pkId)};
				// Each bill is queried on its own, so messages group by bill. The query yields one
				// row per material entry, and get(0) is reached only when a flagged row exists, so
				// the collection is never empty there.
				DynamicObjectCollection materialentryCol = QueryServiceHelper.query("sou_compare",
						"id,billno,materialentry.supplier.supplier_status.number,materialentry.seq", quoteFilters);
				// 校验物料分录是否包含潜在供应商
				Set<Integer> indexOfQzgys = indexOfQzgys(materialentryCol);
				if (!indexOfQzgys.isEmpty()) {
					// Example: if bill B1 has potential suppliers on entries 2 and 5, a line "B1:"
					// plus the message with "2,5" is added. The order of the row numbers follows
					// HashSet iteration.
					errorInfo.append(materialentryCol.get(0).getString("billno")).append(":").append(
							MessageFormat.format(ResManager.loadKDString("物料分录第{0}行供应商为潜在供应商，认证为正式供应商才能关联下游单据。",
									"SouCompareBillList_3", "scm-sou-formplugin", new Object[] {}), StringUtils.join(indexOfQzgys.toArray(), ',')))
							.append("\n");
				}
			}
			// 下推弹出提示
			String errorString = errorInfo.toString();
			// One flagged bill cancels the push for the whole selection, not only for the bills
			// that were flagged.
			if (!"".equals(errorString)) {
				this.getView().showMessage(
						ResManager.loadKDString("潜在供应商校验", "SouCompareBillList_8", "scm-sou-formplugin",
								new Object[] {}),
						errorString, MessageTypes.Default);
				evt.setCancel(true);
			}

		} else if ("tblsubmit".equals(itemKey) && "submit".equals(evt.getOperationKey())) {
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			Map<String, String> qzgysIndexMap = new HashMap<>(primaryKeyValues.length);
			Map<String, String> repeatIpMap = new HashMap<>(primaryKeyValues.length);
			// 校验正式供应商
			Set<String> billSets = submitValidate(primaryKeyValues, qzgysIndexMap, repeatIpMap);
			if (!billSets.isEmpty()) {
				StringBuilder msg = new StringBuilder();
				for (String billSet : billSets) {
					// When a bill has both problems, its potential-supplier line is written before
					// its IP line.
					String qzInfo = qzgysIndexMap.get(billSet);
					if (StringUtils.isNotBlank(qzInfo)) {
						msg.append(qzInfo).append(System.lineSeparator());
					}
					String repeatInfo = repeatIpMap.get(billSet);
					if (StringUtils.isNotBlank(repeatInfo)) {
						msg.append(repeatInfo).append(System.lineSeparator());
					}
				}
				this.getView().showConfirm(
						ResManager.loadKDString("是否继续提交？", "SouCompareBillEdit_10", "scm-sou-formplugin", new Object[] {}),
						msg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
						new ConfirmCallBackListener(CONFIRMCALLBACK));
				// Submit is always cancelled here; it runs again only from confirmCallBack once
				// the user agrees.
				evt.setCancel(true);
			}
		}
	}

	/**
	 * 校验潜在供应商及IP重复的供应商
	 * @param primaryKeyValues 单据id
	 * @param qzgysInfoMap 潜在供应商提示信息（按单据编号）
	 * @param repeatIpMap IP重复提示信息（按单据编号）
	 * @return 存在问题的单据编号
	 */
	private Set<String> submitValidate(Object[] primaryKeyValues, Map<String, String> qzgysInfoMap,
									   Map<String, String> repeatIpMap) {
		// 按单据id查询
		QFilter[] quoteFilters = {new QFilter("id", "in", primaryKeyValues)};
		// Sorting by id keeps each bill's rows together, though the grouping below goes by bill
		// number anyway.
		DynamicObjectCollection materialentryCol = QueryServiceHelper.query("sou_compare", "id,billno," +
				"materialentry.supplier.supplier_status.number,materialentry.seq,quoentry.entrysupplier.id," +
				"quoentry.ipaddress", quoteFilters, "id ASC");
		// The insertion order puts bills with repeated IPs first, then bills with potential
		// suppliers; a bill with both problems appears once.
		Set<String> billNos = new LinkedHashSet<>(primaryKeyValues.length);
		Map<String, List<DynamicObject>> iprepeatMap = new HashMap<>(primaryKeyValues.length);
		Map<String, Set<Integer>> qzgysIndexMap = new HashMap<>(primaryKeyValues.length);
		for (DynamicObject bill : materialentryCol) {
			// Every bill gets an entry here, even with no potential supplier; entries with empty
			// sets are skipped at the second loop.
			Set<Integer> indexSet = qzgysIndexMap.computeIfAbsent(bill.getString("billno"), k -> new HashSet<>());
			if ("QZGYS".equals(bill.getString("materialentry.supplier.supplier_status.number"))) {
				indexSet.add(bill.getInt("materialentry.seq"));
			}
			// All query rows of a bill are grouped so the IP check sees the bill's quote rows
			// together, using the supplier id and IP fields named below.
			final List<DynamicObject> rows = iprepeatMap.computeIfAbsent(bill.getString("billno"), k -> new ArrayList<>());
			rows.add(bill);
		}
		// 校验ip重复
		for (Map.Entry<String, List<DynamicObject>> repeatEntry : iprepeatMap.entrySet()) {
			final List<DynamicObject> value = repeatEntry.getValue();
			final boolean hasRepeatIP = IPRepeatHelper.hasRepeatIP(value, "quoentry.entrysupplier.id",
					"quoentry.ipaddress");
			if (hasRepeatIP) {
				// IP-repeat bills enter the result set before the potential-supplier loop adds its
				// bills.
				billNos.add(repeatEntry.getKey());
				repeatIpMap.put(repeatEntry.getKey(), MessageFormat.format(ResManager.loadKDString("{0}：存在IP重复的供应商。",
						"SouCompareBillList_7", "scm-sou-formplugin", new Object[] {}), repeatEntry.getKey()));
			}
		}
		for (Map.Entry<String, Set<Integer>> qzgysIndexEntry : qzgysIndexMap.entrySet()) {
			Set<Integer> value = qzgysIndexEntry.getValue();
			// Bills with no potential-supplier rows produce no message and are not added to the
			// result.
			if (value == null || value.isEmpty()) {
				continue;
			}
			billNos.add(qzgysIndexEntry.getKey());
			qzgysInfoMap.put(qzgysIndexEntry.getKey(),
					MessageFormat.format(ResManager.loadKDString("{0}：物料分录第{1}行供应商为潜在供应商，不是正式供应商，后续无法下推单据。",
							"SouCompareBillList_4", "scm-sou-formplugin", new Object[] {}), qzgysIndexEntry.getKey(), StringUtils.join(value.toArray(), ',')));
		}
		return billNos;
	}

	/**
	 * 物料分录中潜在供应商所在的行号
	 *
	 * @param materialentryCol 物料分录查询结果
	 * @return 行号集合
	 */
	private Set<Integer> indexOfQzgys(DynamicObjectCollection materialentryCol) {
		// Rows that repeat the same entry number collapse into one element of the set.
		Set<Integer> indexs = new HashSet<>(materialentryCol.size());
		for (DynamicObject row : materialentryCol) {
			// Only the supplier status number QZGYS counts, which the messages treat as a
			// potential supplier.
			if ("QZGYS".equals(row.getString("materialentry.supplier.supplier_status.number"))) {
				indexs.add(row.getInt("materialentry.seq"));
			}
		}
		return indexs;
	}

	/**
	 * 采纳的报价中是否有潜在供应商
	 */
	public boolean hasQZGYS() {
		BillList list = this.getView().getControl("billlistap");
		// Only quote entries marked adopted are tested.
		Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
		QFilter[] filters = new QFilter[]{ new QFilter("id", "in", pks) };
		String select = "quoentry.isadopt,quoentry.entrysupplier.supplier_status.number";
		// Try-with-resources closes the DataSet even when the loop returns early on the first
		// match.
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getPluginName(), "sou_compare", select, filters, null)) {
			Iterator<Row> rowItr = ds.iterator();
			while (rowItr.hasNext()) {
				Row row = rowItr.next();
				if (row.getBoolean("quoentry.isadopt")
						&& "QZGYS".equals(row.getString("quoentry.entrysupplier.supplier_status.number"))) {
					// Returns true at the first adopted entry whose supplier has status QZGYS;
					// otherwise false once all rows are read.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 操作执行之后
	 *
	 * @param afterDoOperationEventArgs
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		AbstractOperate source = (AbstractOperate) afterDoOperationEventArgs.getSource();
		String operate = source.getOperateKey();
		// With no operation result, none of the follow-up actions below run.
		if (afterDoOperationEventArgs.getOperationResult() == null)
			return;
		if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			// 操作成功后
			switch (operate) {
			case "toeasorder":
				// 生单
				toOrder();
				break;
			case "traceorder":
				// 追溯下游订单
				BillList list = this.getView().getControl("billlistap");
				Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
				// The downstream trace receives the primary keys of the rows selected now.
				SouCommonUtil.traceDowOrder(objects, getView());
				break;
			case "mytrackup":
				// 追溯单据
				trackUp();
			}
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Exactly one push button is shown, depending on whether EAS is configured.
		if (ApiConfigUtil.hasEASConfig()) {
			this.getView().setVisible(Boolean.TRUE, "tbltoorder");
			this.getView().setVisible(Boolean.FALSE, "baritemap");
		} else {
			this.getView().setVisible(Boolean.FALSE, "tbltoorder");
			this.getView().setVisible(Boolean.TRUE, "baritemap");
		}
	}

	/**
	 * 校验中标通知单选中行，无单据规则时直接生成订单，否则进入选择单据规则界面
	 */
	protected void toOrder() {
		IFormView view = this.getView();

		// 获取中标通知单列表选中行
		BillList list = this.getView().getControl("billlistap");
		for (ListSelectedRow selectedRow : list.getSelectedRows()) {
			String billStatus = selectedRow.getBillStatus();
			// Any selected row whose status is not C stops the whole action; the message reports
			// this as non-audited data.
			if (!"C".equals(billStatus)) {
				view.showMessage(ResManager.loadKDString("所选的单据存在非审核数据，请重新选择。", "SouCompareBillList_9",
						"scm-sou-formplugin", new Object[] {}));
				return;
			}
		}
		Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
		// The full bills are loaded because the order check and the push need the whole bill, not
		// just the list row.
		DynamicObject[] bills = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("sou_compare"));
		if (null == bills) {
			view.showMessage(ResManager.loadKDString("选中的单据不符合要求。", "SouCompareBillList_0", "scm-sou-formplugin", new Object[] {}));
			return;
		}
		// The result map carries "succed" as the string "true" or "false", plus "botp", "title"
		// and "message", which are read below.
		Map<String, Object> resultMap = SouCompareBillUtil.verifyEASOrder(bills);

		if (resultMap.get("succed").equals("true")) {
			Object botpNumber = resultMap.get("botp");
			// An empty "botp" value means there is no rule to pick, so the push runs at once with
			// no rule. Any other value is treated as a list of rules and opens the picker.
			if ("".equals(botpNumber)) {
				Map<String, Object> resultMsgMap = doPushERPOrder(bills, (String) botpNumber);
				// A push that returns no title or message is shown as a generation failure with a
				// "no data returned" note.
				if (null == resultMsgMap.get("title") || null == resultMsgMap.get("message")) {
					view.showMessage(ResManager.loadKDString("单据生成失败。", "SouCompareBillEdit_8",
							"scm-sou-formplugin", new Object[] {}), ResManager.loadKDString("未返回数据。",
							"SouCompareBillEdit_9", "scm-sou-formplugin", new Object[] {} ),
							MessageTypes.Default);
				} else {
					view.showMessage(resultMsgMap.get("title").toString(), resultMsgMap.get("message").toString(),
							MessageTypes.Default);
				}
			} else {
				openBotpListPage(CommonUtil.objs2str(pks), (List) resultMap.get("botp"), "order");
			}
		}
		// If "succed" is neither "true" nor "false", nothing is shown.
		if (resultMap.get("succed").equals("false")) {
			getView().showMessage(resultMap.get("title").toString(), resultMap.get("message").toString(),
					MessageTypes.Default);
		}
	}

	/**
	 * 生成单据
	 *
	 * @param bills 中标通知单
	 * @param botpNumber 单据规则编码
	 * @return 结果信息
	 */
	private Map<String, Object> doPushERPOrder(DynamicObject[] bills, String botpNumber) {
		BillList billListGrid = (BillList) getView().getControl("billlistap");
		// Entry-level keys of the selected rows; the set removes repeats.
		Object[] entryPrimaryKeyValues = billListGrid.getSelectedRows().getEntryPrimaryKeyValues();
		Set<Long> entryPrimaryKeyValueSet = new HashSet<>(entryPrimaryKeyValues.length);
		for (Object entryPrimaryKeyValue : entryPrimaryKeyValues) {
			entryPrimaryKeyValueSet.add((Long) entryPrimaryKeyValue);
		}

		SouCompareToERPOrderService service = new SouCompareToERPOrderService();
		// On the galaxy platform, with entry rows selected, the push is limited to those entries;
		// otherwise whole bills go through the multi-order path. In both paths an empty rule
		// string becomes null.
		if (!entryPrimaryKeyValueSet.isEmpty() && PlatFormEnvironmentHelper.isXKGalaxyPlatForm()) {
			return service.pushERPOrder(bills, entryPrimaryKeyValueSet, "".equals(botpNumber) ? null : botpNumber);
		} else {
			return SouCompareBillUtil.toMultOrder(bills, "".equals(botpNumber) ? null : botpNumber);
		}
	}

	/**
	 * 打开选择单据规则界面
	 *
	 * @param pkStr      中标通知单ID
	 * @param ruleList   前端可选择的生成单据的的单据规则列表
	 * @param toBillType 目标单据类型
	 */
	protected void openBotpListPage(String pkStr, List<Object> ruleList, String toBillType) {
		Map<String, Object> param = new HashMap<>();
		// The keys rules, tobilltype and pkstr are the parameters handed to the pur_botp_list
		// form.
		param.put("rules", ruleList);
		param.put("tobilltype", toBillType);
		param.put("pkstr", pkStr);

		// 打开对话框
		FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param,
				new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal);
		this.getView().showForm(formParam);
	}

	/**
	 * 响应关闭事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		switch (closedCallBackEvent.getActionId()) {
		case ACTION_BOTPLIST: {
			/* 从选择单据规则界面得到的单据规则编码 */
			Object botpList_condition = closedCallBackEvent.getReturnData();
			// Null return data means the dialog closed without a choice, so nothing is pushed.
			if (botpList_condition == null)
				return;
			// 获取中标通知单列表选中行
			BillList list = this.getView().getControl("billlistap");
			// Bills are reloaded from the current selection, not from the key string passed to the
			// dialog.
			Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
			DynamicObject[] bills = BusinessDataServiceHelper.load(pks,
					EntityMetadataCache.getDataEntityType("sou_compare"));
			Map<String, Object> result = (Map<String, Object>) botpList_condition;
			// The chosen rule is read from the "rule" key of the returned map; if it is missing,
			// nothing is pushed.
			Object botpNumber = result.get("rule");
			if (botpNumber == null)
				return;
			Map<String, Object> resultMap = doPushERPOrder(bills, (String) botpNumber);
			this.getView().showMessage(resultMap.get("title").toString(), resultMap.get("message").toString(),
					MessageTypes.Default);
			// The list is refreshed so that state changes made by the push show up.
			this.getView().updateView();
		}
			break;
			case UPGRADE_TRACE_CALLBACK:
				// Reached when the upgrade job form started by dispatchInquiryTraceUpgrade closes.
				this.getView().showSuccessNotification(ResManager.loadKDString("询价追溯字段数据升级任务已完成。",
						"SouCompareBillList_11", "scm-sou-formplugin", new Object[0]));
				this.getView().updateView();
				break;
			default:
				break;
		}
	}
	/**
	 * 操作：追溯单据，目前只处理 报价单，询价单
	 */
	private void trackUp() {
		BillList list = this.getView().getControl("billlistap");
		Object[] pkIds = list.getSelectedRows().getPrimaryKeyValues();
		if (pkIds != null && pkIds.length > 0) {
			// Permissions are checked against every selected bill. A bill type is denied when any
			// selected bill lacks the view right for it.
			List<String> errMsgList = new ArrayList<>();
			List<String> noPermBill = new ArrayList<>();
			if (!SouPermUtil.hasSouBillViewRightForOrg(pkIds, "sou_compare", "sou_quote")) {
				//该子表单据字段类型明细界面过滤掉
				noPermBill.add("sou_quote");
				errMsgList.add(ResManager.loadKDString("没有“报价查询”的“查询”权限。","SouCompareBillList_5", "scm-sou-formplugin", new Object[0]));
			}
			if (!SouPermUtil.hasSouBillViewRightForOrg(pkIds, "sou_compare", "sou_inquiry")) {
				noPermBill.add("sou_inquiry");
				errMsgList.add(ResManager.loadKDString("没有“询价单”的“查询”权限。", "SouCompareBillList_6", "scm-sou-formplugin", new Object[0]));
			}
			// Permission messages are joined with a full-width comma so the notice can show them
			// as one line.
			String errMsg=String.join("，",errMsgList);
			Map<String, HashSet<Long>> result = getTrackUpBill(pkIds);
			// Bill types the user cannot view are removed. If that leaves nothing and at least one
			// was denied, only the error is shown. With no denials and no results, the tracker
			// still opens with an empty map.
			result.entrySet().removeIf(entry -> noPermBill.contains(entry.getKey()));
			if (!noPermBill.isEmpty()&&result.isEmpty()){
				getView().showErrorNotification(errMsg);
				return;
			}
			Map<String, Object> customParams = new HashMap<>();
			customParams.put("param", result);
			// A partial-permission message travels with the found bills, so the tracker receives
			// both.
			if (!errMsgList.isEmpty()) {
				customParams.put("permMsg",errMsg);
			}
			FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null, ShowType.MainNewTabPage);
			getView().showForm(formParam);
			return;
		}
		getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SouCompareBillList_1", "scm-sou-formplugin", new Object[0]));
	}

	/**
	 * 获取追踪的单据（报价单和询价单）
	 * @param pkObj 中标通知单id
	 * @return 单据标识与id集合
	 */
	private Map<String, HashSet<Long>> getTrackUpBill(Object pkObj) {
		Map<String, HashSet<Long>> resultMap = new HashMap<>();

		// Quotes and inquiries are linked through the inquiry number stored on each selected bill.
		QFilter filter = new QFilter("id", "in", pkObj);
		DynamicObjectCollection dyoCol = QueryServiceHelper.query("sou_compare", "id,inquiryno", filter.toArray());
		List<Long> compareBillId = new ArrayList<>();
		List<String> inqueryBillNo = new ArrayList<>();
		if (null != dyoCol && dyoCol.size() > 0) {
			for (DynamicObject dyo : dyoCol) {
				compareBillId.add(dyo.getLong("id"));
				inqueryBillNo.add(dyo.getString("inquiryno"));
			}
		}

		// This is true exactly when the first query returned rows, so no second query runs for an
		// empty selection.
		if (compareBillId.size() > 0) {
			// 报价单
			filter = new QFilter("inquiryno", "in", inqueryBillNo);
			DynamicObjectCollection quoteDyoCol = QueryServiceHelper.query("sou_quote", "id,inquiryno", filter.toArray());
			if (null != quoteDyoCol && quoteDyoCol.size() > 0) {
				List<Long> inqueryIdList = DynamicObjectUtil.col2ListId(quoteDyoCol, "id");
				// A key is added only when matches exist, so a missing key means none were found.
				resultMap.put("sou_quote", new HashSet<>(inqueryIdList));
			}

			// 询价单
			filter = new QFilter("billno", "in", inqueryBillNo);
			DynamicObjectCollection inqueryDyoCol = QueryServiceHelper.query("sou_inquiry", "id,billno", filter.toArray());
			if (null != inqueryDyoCol && inqueryDyoCol.size() > 0) {
				List<Long> compareIdList = DynamicObjectUtil.col2ListId(inqueryDyoCol, "id");
				resultMap.put("sou_inquiry", new HashSet<>(compareIdList));
			}
		}
		return resultMap;
	}

	/**
	 * 下推前通过扩展点校验，有提示信息时取消操作
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		AbstractOperate source = (AbstractOperate) e.getSource();
		String operateKey = source.getOperateKey();
		switch (operateKey) {
			// 询价通知
			case "push1":
			case "push2":
				IFormView view = this.getView();
				// With no selected sou_compare bill, the push is cancelled without a message.
				DynamicObject inquiryBill = BillFormUtil.getSelectData(view, "sou_compare");

				if (null == inquiryBill) {
					e.setCancel(true);
					return;
				}

				String inquiryNo = inquiryBill.getString("inquiryno");

				DefaultSouComparePushNoticeVerify plugin = new DefaultSouComparePushNoticeVerify();
				// The default verifier is wrapped in a proxy under the extension name
				// SCM_SOU_COMPARE_PUSHNOTICE, so its results can be replaced.
				PluginProxy<ISouComparePushNoticeVerify> pluginProxy = PluginProxy.create(
						plugin,
						ISouComparePushNoticeVerify.class,
						"SCM_SOU_COMPARE_PUSHNOTICE",
						null
				);
				List<String> messages = pluginProxy.callReplaceIfPresent(
						verify -> verify.validatePushNotice(inquiryNo)
				);

				String message;

				if (!messages.isEmpty()) {
					// When several results come back, only the last one is used.
					message = messages.get(messages.size() - 1);
				} else {
					message = "";
				}

				// An empty message lets the push go on; any text is shown and cancels the push.
				if (message.isEmpty()) {
					return;
				}

				this.getView().showMessage(message);

				e.setCancel(true);

				break;
			default:
				break;
		}
	}

	private void dispatchInquiryTraceUpgrade() {

		JobInfo jobInfo = new JobInfo();
		// A realtime job in app sou, run as the current user, with a fresh random id each time it
		// is dispatched.
		jobInfo.setAppId("sou");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setId(UUID.randomUUID().toString());
		// The task and the click handler are named by class-name strings, so renaming either class
		// needs these strings changed too.
		jobInfo.setTaskClassname("kd.scm.sou.formplugin.task.SouInquiryTraceUpgradeTask");

		CloseCallBack closeCallBack=new CloseCallBack(this,UPGRADE_TRACE_CALLBACK);

		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setCaption(ResManager.loadKDString("询价追溯字段数据升级", "SouCompareBillList_10", "scm-sou-formplugin", new Object[0]));
		jobFormInfo.setCloseCallBack(closeCallBack);
		// The job may run in the background but cannot be stopped, and its closing reaches
		// closedCallBack through UPGRADE_TRACE_CALLBACK.
		jobFormInfo.setCanBackground(true);
		jobFormInfo.setCanStop(false);
		jobFormInfo.setClickClassName("kd.scm.sou.formplugin.task.SouInquiryTraceUpgradeTaskClick");
		jobFormInfo.setRootPageId(this.getView().getPageId());

		JobForm.dispatch(jobFormInfo, this.getView());
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Submit runs again on the current selection only when this confirm box closes with Yes;
		// any other result leaves the submit cancelled.
		if (CONFIRMCALLBACK.equals(messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
			getView().invokeOperation("submit");
		}
	}
}
