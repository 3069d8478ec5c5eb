/*
 * Scheduled job that finds bid bills in status C, or in status D with automatic award on, closes
 * the ones whose time has run out and awards those set for automatic award. Each loaded bill is
 * changed in memory. Expired bidding or evaluating bills move to evaluating, or to end when nobody
 * bid. Auto-award bills get winning prices, status E and a decision date, and each supplier gets a
 * result message. All loaded bills are then saved in one backend save, win and fail notices are
 * run for the awarded bills, linked purchase requests may be reported to a remote service, and
 * finally SouBidBillUtil.updateBidStatus runs.
 */
package kd.scm.sou.formplugin.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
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
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.SouBidHallUtil;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.SouSendMessageUtil;
import kd.scm.sou.common.helper.OperateExecuteHelper;

public class SouBidBillAutoConfirmTask extends AbstractTask {
	private static Log logger = LogFactory.getLog(SouBidBillAutoConfirmTask.class);
	
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		logger.info(ResManager.loadKDString("竞价自动定标", "SouBidBillAutoConfirmTask_0", "scm-sou-formplugin", new Object[0]));
		// The query filter is bidstatus C, or bidstatus D together with autoconfirm true.
		QFilter statusFilter = new QFilter("bidstatus", "=", "C");
		statusFilter.or(new QFilter("bidstatus", "=", "D").and(new QFilter("autoconfirm", "=", true)));
		List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(SouBidBillAutoConfirmTask.class.getName(), "sou_bidbill", new QFilter[]{ statusFilter }, null, -1);
		DynamicObject souBills = BusinessDataServiceHelper.newDynamicObject("sou_bidbill");
		// Loading by primary key with a blank sou_bidbill's type gives full bills with their
		// entries, which the later steps read and write.
		DynamicObject[] bills = BusinessDataServiceHelper.load(primaryKeys.toArray(), souBills.getDynamicObjectType());
		Set<Long> billIds = new HashSet<>(bills.length);
		List<Long> pmApplyPkIds = new ArrayList<>();
		for (DynamicObject bill : bills) {
			String bidstatus = bill.getString("bidstatus");
			// Remaining time is computed once per bill and used by both the expiry branch and the
			// auto-award branch; zero or less means time is up.
			long restOfTime = SouBidHallUtil.getRestOfTime(bill);
			if ((bidstatus.equals(BidStatusEnum.BIDDING.getVal())
					|| bidstatus.equals(BidStatusEnum.EVALUATING.getVal())) && restOfTime <= 0L) {
				bill.set("bidstatus", BidStatusEnum.EVALUATING.getVal());
				// 更新供应商最后报价时间和最后报价金额两个字段。
				SouBidBillUtil.updateSupplierInfo(bill);
				// 无人报价时直接结束
				if (bill.getInt("bidnum") == 0) {
					bill.set("bidstatus", BidStatusEnum.END.getVal());
					// A bill with no bids is marked ended and skips the award step, but it stays
					// in bills and is saved with the rest.
					continue;
				}
			}
			String checktype = bill.getString("checktype");
			// Bills whose checktype is "2" are not auto-awarded here, though the expiry branch
			// above may still have moved them.
			if (!"2".equals(checktype)) {
				boolean autoconfirm = bill.getBoolean("autoconfirm");// 是否配置了自动定标
				if (autoconfirm && restOfTime <= 0L) {
					// 1：整单，2分录
					String quotemode = bill.getString("quotemode");
					// Only quotemode "2" awards per entry; any other value, including empty,
					// awards the whole bill to one supplier.
					if ("2".equals(quotemode))
						autoConfirmEntry(bill);
					else
						autoConfirmWholeBill(bill);
					bill.set("bidstatus", "E");
					bill.set("decidedate", TimeServiceHelper.now());
					// Only awarded bills are collected for the win and fail notice operations
					// below.
					billIds.add(bill.getLong("id"));
					DynamicObjectCollection materialEntrys = bill.getDynamicObjectCollection("materialentry");
					for (DynamicObject materialEntry : materialEntrys) {
						String srcType = materialEntry.getString("srcbilltype");
						// Source bill ids of entries that came from pm_purapplybill are gathered
						// across all awarded bills, so the same id can appear more than once when
						// several entries share a source.
						if (!srcType.isEmpty() && "pm_purapplybill".equals(srcType)) {
							String srcBillId = materialEntry.getString("srcbillid");
							if (srcBillId != null && !srcBillId.isEmpty()) {
								pmApplyPkIds.add(Long.valueOf(srcBillId));
							}
						}
					}
					// 发送消息
					beforeSendMessage(bill);
				}
			}
		}
		if (bills.length > 0) {
			// Every loaded bill is saved, not just the changed ones, so status changes from both
			// branches are stored together before the notices go out.
			OperateExecuteHelper.triggerSaveBackendIgnoreRights("sou_bidbill", bills);
			if (billIds.size() > 0) {
				OperateOption option = OperateOption.create();
				option.setVariableValue("isStrict", "false");//是否严格执行，取false此项时可以批量操作，有任何一个失败不回滚
				// The sendmsgtowin and sendmsgtofail operations run one after the other on
				// sou_bidbillcfm with the same ids and options.
				OperationServiceHelper.executeOperate("sendmsgtowin", "sou_bidbillcfm", billIds.toArray(), option);
				OperationServiceHelper.executeOperate("sendmsgtofail", "sou_bidbillcfm", billIds.toArray(), option);
			}
			// Purchase request status B is sent only when there is no EAS configuration, a CQScm
			// configuration exists and at least one request id was collected.
			if (!ApiConfigUtil.hasEASConfig() && ApiConfigUtil.hasCQScmConfig() && !pmApplyPkIds.isEmpty()) {
				Map<String, Object> confirmMap = new HashMap<>(2);
				confirmMap.put("ids", pmApplyPkIds);
				confirmMap.put("status", "B");
				DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService", "upApplyBidStatus",
						new Object[]{ confirmMap });
			}
			logger.info(ResManager.loadKDString("竞价自动定标结束", "SouBidBillAutoConfirmTask_1", "scm-sou-formplugin", new Object[0]));
		}
		// This runs even when no bill matched the filter.
		SouBidBillUtil.updateBidStatus();
	}
	
	/**
	 * The per-entry award is handed to SouBidBillUtil.confirmBidEntryQuote with its flag set to
	 * true.
	 */
	private void autoConfirmEntry(DynamicObject bill) {
		SouBidBillUtil.confirmBidEntryQuote(bill, true);
	}
	
	/**
	 * Spreads the bill's bid amount over the entries in proportion to sumtaxamount, after
	 * setbidBill has run, and gives every entry the bill's supplier. Example: bidamount 900,
	 * sumtaxamount 1000 and entry price 10 give winprice 10 × 900 / 1000 = 9, kept to scale 10 and
	 * rounded up.
	 */
	private void autoConfirmWholeBill(DynamicObject bill) {
		SouBidBillUtil.setbidBill(bill);
		BigDecimal amount = bill.getBigDecimal("bidamount");
		BigDecimal sumTaxAmount = bill.getBigDecimal("sumtaxamount");
		DynamicObjectCollection materialEntrys = bill.getDynamicObjectCollection("materialentry");
		Long supplierPk = bill.getLong("supplier");
		BigDecimal curTaxAmount = null;
		for (DynamicObject materialEntry : materialEntrys) {
			// 分录不含税基价
			BigDecimal price = materialEntry.getBigDecimal("price");
			// 分录含税基价
			BigDecimal taxPrice = materialEntry.getBigDecimal("taxprice");
			// When sumtaxamount is null or not above zero, the win prices and amount are not set,
			// which avoids dividing by zero, but winsupplier is still written.
			if (sumTaxAmount != null && BigDecimal.ZERO.compareTo(sumTaxAmount) < 0) {
				materialEntry.set("winprice", price.multiply(amount).divide(sumTaxAmount, 10, RoundingMode.CEILING));
				materialEntry.set("wintaxprice", taxPrice.multiply(amount).divide(sumTaxAmount, 10, RoundingMode.CEILING));
				curTaxAmount = materialEntry.getBigDecimal("taxamount");
				materialEntry.set("winamount", curTaxAmount.multiply(amount).divide(sumTaxAmount, 10, RoundingMode.CEILING));
			}
			materialEntry.set("winsupplier", supplierPk);
		}
	}
	
	/**
	 * Sends one result message per supplier quote line whose supentrystatus is F, with the won
	 * text, or G, with the not-won text; other lines are skipped. The message links to the
	 * quo_bidbill with the same bill number, and nothing is sent when no such bill exists.
	 */
	private void beforeSendMessage(DynamicObject bill) {
		DynamicObjectCollection supQuoEntrys = bill.getDynamicObjectCollection("supquoentry");
		DynamicObject quoBidBillDO = QueryServiceHelper.queryOne("quo_bidbill", "id,billno,name", new QFilter[]{ new QFilter("billno", "=", bill.getString("billno")) });
		if (quoBidBillDO != null) {
			for (DynamicObject supQuoEntry : supQuoEntrys) {
				String adoptStr;
				if ("F".equals(supQuoEntry.getString("supentrystatus"))){
					adoptStr = ResManager.loadKDString("已中标", "SouBidBillAutoConfirmTask_6", "scm-sou-formplugin", new Object[0]);
				}else if ("G".equals(supQuoEntry.getString("supentrystatus"))){
					adoptStr = ResManager.loadKDString("未中标", "SouBidBillAutoConfirmTask_7", "scm-sou-formplugin", new Object[0]);
				}else{
					continue;
				}
				DynamicObject entrysupplier = supQuoEntry.getDynamicObject("entrysupplier");
				long bizPartnerPkId = entrysupplier.getLong("bizpartner_id");
				Set<Long> bizPartnerPkIds = new HashSet<>();
				// Each message goes to one business partner and one enrollment id.
				bizPartnerPkIds.add(Long.valueOf(bizPartnerPkId));
				long supenroll = supQuoEntry.getLong("supenroll.id");
				List<Long> ids = new ArrayList<>();
				ids.add(Long.valueOf(supenroll));
				String content = MessageFormat.format(ResManager.loadKDString("竞价查询单（项目名称：{0}，项目编号：{1}）的结果状态为{2}，请您查阅。", "SouBidBillAutoConfirmTask_2", "scm-sou-formplugin", new Object[0]), new Object[] { quoBidBillDO.getString("name"), quoBidBillDO.getString("billno"), adoptStr });
				Map<String, String> msgParams = new HashMap<>();
				DynamicObject person = bill.getDynamicObject("person");
				if (person != null) {// 采购员不为空时
					msgParams.put("senderId", String.valueOf(person.getPkValue()));
					msgParams.put("senderName", person.getString("name"));
				} else {
					DynamicObject creator = bill.getDynamicObject("creator");
					msgParams.put("senderId", String.valueOf(creator.getPkValue()));
					msgParams.put("senderName", creator.getString("name"));
				}
				msgParams.put("title", ResManager.loadKDString("竞价结果通知", "SouBidBillAutoConfirmTask_3", "scm-sou-formplugin", new Object[0]));
				msgParams.put("content", content);
				msgParams.put("failMsgTitle", ResManager.loadKDString("竞价结果通知发送失败，请通知业务部门跟进。", "SouBidBillAutoConfirmTask_4", "scm-sou-formplugin", new Object[0]));
				msgParams.put("failMsgContent",
						String.format(
								ResManager.loadKDString("以下为发送失败信息：%1$s", "SouBidBillAutoConfirmTask_5", "scm-sou-formplugin", new Object[0]),
								new Object[] { content }));
				// The link is the client URL plus formId quo_bidbill and the found bill's id, for
				// example ?formId=quo_bidbill&pkId=123.
				msgParams.put("contentUrl", new StringBuilder().append(
						RequestContext.get().getClientUrl()).append("?formId=").append("quo_bidbill").append("&pkId=").append(quoBidBillDO.getLong("id")).toString());
				msgParams.put("toMob", "false");
				msgParams.put("hasBizDataId", "false");
				SouSendMessageUtil.sendMessage(bizPartnerPkIds, ids, msgParams);
			}
		}
	}
}
