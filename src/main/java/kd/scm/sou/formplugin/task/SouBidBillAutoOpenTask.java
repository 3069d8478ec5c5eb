/*
 * Scheduled job that starts bidding on submitted sou_bidbill records whose open date has passed.
 * It picks bills in enrollment or deadline status with billstatus C, checktype 3 and a cash
 * deposit of zero or less. It then runs the bidstart operation on all their ids in one non-strict
 * batch, with ishasright set true and writeLog set false.
 */
package kd.scm.sou.formplugin.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;

public class SouBidBillAutoOpenTask extends AbstractTask{
	
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		List<String> bidStatusList = new ArrayList<>();
		bidStatusList.add(BidStatusEnum.ENROLMENT.getVal());
		bidStatusList.add(BidStatusEnum.DEADLINE.getVal());
		QFilter filter = new QFilter("bidstatus", "in", bidStatusList)
				.and(new QFilter("billstatus", "=", "C"))// 单据状态为已提交
				.and(new QFilter("opendate", "<=", TimeServiceHelper.now()))
				.and(new QFilter("checktype", "=", "3"))//资格审查类型 3
				.and(new QFilter("cashdeposit", "<=", BigDecimal.ZERO));//现金保证金 0
		// Only id and bidstatus are loaded, because the operation needs just the keys.
		DynamicObject[] bills = BusinessDataServiceHelper.load("sou_bidbill", "id,bidstatus", new QFilter[] { filter });
		List<Long> ids = DynamicObjectUtil.array2ListId(bills, "id");
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", "false");//是否严格执行，取false此项时可以批量操作，有任何一个失败不回滚
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("writeLog","false");
		// This runs even when no bill matched, with an empty id array.
		OperationServiceHelper.executeOperate("bidstart", "sou_bidbill", ids.toArray(new Object[0]), option);
	}
}
