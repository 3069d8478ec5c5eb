/*
 * Scheduled job for submitted sou_inquiry bills whose end date fell within the last seven days.
 * First, every such bill with an entry in business status A, empty or null gets bizstatus F, and
 * its A entries become F. Then bills in the same window with an auto-open type and an entry in
 * status A, F, empty or null are opened through openbid, but only when a result row has a non-zero
 * supplier id. The update runs before the second query, so entries just set to F still match it.
 */
package kd.scm.sou.formplugin.task;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SouOpenTypeEnum;
import kd.scm.common.util.DateUtil;

public class SouInqueryAutoOpenTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		Set<Object> autoOpenPkIds = new HashSet<>(16);
		Set<Object> isNoAutoOpenPkIds = new HashSet<>(16);
		QFilter qFilter = new QFilter("billstatus", "=", "C"); // 单据状态为已提交
		Date now = TimeServiceHelper.now();
		// The window runs from seven days before now up to now, both ends included: if now is day
		// 10 at 12:00, end dates from day 3 at 12:00 match.
		Date beginTime = DateUtil.addDays(now, -7);
		// 截止时间在最近7天内
		qFilter.and(new QFilter("enddate", "<=", now));
		qFilter.and(new QFilter("enddate", ">=", beginTime));
		// 分录业务状态为A或为空的单据
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "sou_inquiry", "id,entryentity.supplier.id",
				new QFilter[] { qFilter, new QFilter("materialentry.entrybizstatus", "=", "A")
						.or("materialentry.entrybizstatus", "=", "")
						.or(QFilter.isNull("materialentry.entrybizstatus")) },
				null)) {
			// The set drops repeats, since the query can return one row per entry of the same
			// bill.
			dataSet.forEach(row -> isNoAutoOpenPkIds.add(row.getLong("id")));
		}
		// 更新已截止单据的业务状态
		updateInquiryStatus(isNoAutoOpenPkIds);
		// qFilter is extended in place, so the second query keeps the billstatus and date
		// conditions and adds the auto-open types.
		qFilter.and(new QFilter("opentype", "in", new String[] { SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal(),
				SouOpenTypeEnum.INVISIBLE_AUTOOPEN.getVal() }));
		try (DataSet dataSet1 = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "sou_inquiry", "id,entryentity.supplier.id",
				new QFilter[] { qFilter, new QFilter("materialentry.entrybizstatus", "in", new String[] { "A", "F", "" })
						.or(QFilter.isNull("materialentry.entrybizstatus")) },
				null)) {
			dataSet1.forEach(row -> {
				// A bill qualifies if any one of its result rows carries a supplier id.
				Long supplierId = row.getLong("entryentity.supplier.id");
				// 存在供应商才开标
				if (supplierId != null && supplierId != 0) {
					autoOpenPkIds.add(row.getLong("id"));
				}
			});
		}
		// openbid runs only when at least one bill qualified.
		if (!autoOpenPkIds.isEmpty()) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("isStrict", String.valueOf(false));// 是否严格执行，取false此项时可以批量操作，有任何一个失败不回滚
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("writeLog","false");
			OperationServiceHelper.executeOperate("openbid", "sou_inquiry", autoOpenPkIds.toArray(), option);
		}
	}

	/**
	 * Loads the given inquiry bills and sets each bill's bizstatus to F. Only entries that are
	 * currently A become F. All bills are then saved in one call.
	 */
	public static void updateInquiryStatus(Set<Object> ids) {
		DynamicObject[] inquiryBills = BusinessDataServiceHelper.load("sou_inquiry", "bizstatus,materialentry.entrybizstatus",
				new QFilter[] { new QFilter("id", "in", ids) });
		for (DynamicObject inquiryBill : inquiryBills) {
			inquiryBill.set("bizstatus", "F");
			DynamicObjectCollection materialentry = inquiryBill.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : materialentry) {
				if ("A".equals(row.getString("entrybizstatus")))
					row.set("entrybizstatus", "F");
			}
		}
		SaveServiceHelper.save(inquiryBills);
	}
}
