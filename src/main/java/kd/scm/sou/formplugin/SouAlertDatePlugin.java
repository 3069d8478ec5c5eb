/*
 * Lets a user move an inquiry bill's deadline to a new date. On open, the dialog shows the end
 * date that the caller passed in. When the "confirm" operation finishes without a message, the
 * plugin loads the inquiry by its "billid" parameter. It writes the new "alertdate" into the bill,
 * into its current-round supplier rows and into its log rows, and reopens the bill and its
 * entries. It then saves the bill through "savebackend". Only after that save succeeds does it
 * copy the date to linked notice bills and same-round quote bills, and then close.
 */
package kd.scm.sou.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.util.InquiryUtil;

/**
 * 询价单调整截止时间-动态表单插件
 */
public class SouAlertDatePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        Map<String, Object> param = parameter.getCustomParams();
        // Shows the original deadline taken from the caller's "enddate" custom parameter; if the
        // caller passed none, the field is set to null.
        model.setValue("srcdate", param.get("enddate"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String msg = event.getOperationResult().getMessage();
        // Any message on the operation result stops the change, so the deadline is updated only
        // when the message is null.
        if (null != msg) {
            return;
        }
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        if (operateKey.equals("confirm")) {
            this.confirmAlert();
        }
    }

    //确认变更
    private void confirmAlert() {
        IFormView view = this.getView();
        DynamicObject inquiryBill = getSouInquiryBill();
        if (null == inquiryBill) {
            view.showMessage(ResManager.loadKDString("未找到询价单。", "SouAlertDatePlugin_0", "scm-sou-formplugin"));
            return;
        }
        IDataModel model = this.getModel();
        Object alertDate = model.getValue("alertdate");
        inquiryBill.set("enddate", alertDate);
        // The bill goes back to enrolment, and each material row with status "F" is reset to "A";
        // rows with any other status keep their status.
        inquiryBill.set("bizstatus", BizStatusEnum.ENROLMENT.getVal());//状态置为报名中
        DynamicObjectCollection materialentry = inquiryBill.getDynamicObjectCollection("materialentry");
        for (DynamicObject row : materialentry) {
            if ("F".equals(row.getString("entrybizstatus"))) {
                row.set("entrybizstatus", "A");
            }
        }
        DynamicObjectCollection supplierEntry = inquiryBill.getDynamicObjectCollection("entryentity");
        if (supplierEntry !=null) {
            supplierEntry.forEach(info1 -> {
                // Only supplier rows whose entryturns equals the bill's current turns get the new
                // deadline, so earlier rounds keep their own dates.
                if (StringUtils.equals(inquiryBill.getString("turns"), info1.getString("entryturns"))) {
                    info1.set("deadline", alertDate);
                }
            });
        }
        DynamicObjectCollection logs = inquiryBill.getDynamicObjectCollection("entrylog");
        // The old deadline is read before it is overwritten and is later used to pick notices. If
        // several log rows match the current round, the last one's value is kept; if none match,
        // it stays null.
        Date oldDeadLine = null;
        if (logs !=null) {
            for (DynamicObject info : logs) {
                if (StringUtils.equals(inquiryBill.getString("turns"), info.getString("turns_log"))) {
                    oldDeadLine = info.getDate("logdeadline");
                    info.set("logdeadline", alertDate);
                }
            }
        }
        // These variables go with the backend save so that it runs without permission prompts,
        // warnings, interactions or strict checks.
        OperateOption option = OperateOption.create();
        //视为已有权限
        option.setVariableValue("ishasright", "true");
        //忽略警告提示
        option.setVariableValue("ignorewarn", "true");
        //忽略其他交互
        option.setVariableValue("ignoreinteraction", "true");
        //不做严格校验
        option.setVariableValue("isStrict", "false");
        OperationResult result = OperationServiceHelper.executeOperate("savebackend", "sou_inquiry",
                new DynamicObject[]{inquiryBill}, option);
        // If the save fails, notices and quotes are not touched and the dialog stays open.
        if (result.isSuccess()) {
            //更新询价通知单 变更截止时间
            updateNoticeDate((Long) inquiryBill.getPkValue(), oldDeadLine);
            //更新报价单
            updateQuoteBill(inquiryBill);
            view.showMessage(ResManager.loadKDString("变更时间成功。", "SouAlertDatePlugin_1", "scm-sou-formplugin"));
            view.close();
        }
    }

    /**
     * 更新报价单 与询价单的截止日期一致
     * @param inquiryBill
     */
    private void updateQuoteBill(final DynamicObject inquiryBill) {
        String billno = inquiryBill.getString("billno");
        int turns = inquiryBill.getInt("turns");
        //根据询价单号获取报价单
        List<String> billnos = new ArrayList<>();
        billnos.add(billno);
        DynamicObject[] quoteBills = InquiryUtil.getNormalQuoteBillByInquiryBill(billnos);
        for (DynamicObject quoBill : quoteBills) {//循环报价单,如果报价单和询价的轮次相同,报价截止时间修改为和询价的一致
            // Quote bills from other rounds keep their end date. The value is read from the
            // inquiry just changed, so it equals alertdate.
            if (turns == quoBill.getInt("turns")) {
                quoBill.set("enddate", inquiryBill.getDate("enddate"));
            }
        }
        // Every returned quote is saved, including ones whose round did not match and so did not
        // change.
        SaveServiceHelper.save(quoteBills);
    }

    /**
     * 更新下游询价通知单的截止日期
     *
     * @param inquiryId
     */
    private void updateNoticeDate(Long inquiryId, Date oldDeadLine) {
        // Looks up the bills generated downstream from this inquiry, grouped by entity name; only
        // the "sou_notice" group is used.
        Map<String, HashSet<Long>> targetDataMap = BFTrackerServiceHelper.findTargetBills(
                "sou_inquiry", new Long[]{inquiryId});
        Set<Long> noticeSet = targetDataMap.get("sou_notice");
        if (null != noticeSet) {
            //更改截止日期
            Object alertDate = this.getModel().getValue("alertdate");
            String selectProperties = "id,duedate";
            QFilter filter = new QFilter("id", "in", noticeSet);
            // Example: if the old deadline was the 10th and the new one is the 15th, only notices
            // still due on the 10th move to the 15th. With no old deadline, every linked notice is
            // moved.
            if (oldDeadLine != null) {
                filter.and("duedate", "=", oldDeadLine);
            }
            // Only id and duedate are loaded, which is enough to change and save the due date.
            DynamicObject[] noticeObjs = BusinessDataServiceHelper.load("sou_notice",
                    selectProperties, new QFilter[]{filter});
            for (int i = 0; i < noticeObjs.length; i++) {
                DynamicObject noticeObj = noticeObjs[i];
                noticeObj.set("duedate", alertDate);
            }
            SaveServiceHelper.save(noticeObjs);
        }
    }

    /**
     * 获取询价单
     * @return
     */
    private DynamicObject getSouInquiryBill() {
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object inquiryBillIdObj = param.get("billid");
        // A missing "billid" yields null, and confirmAlert then shows the not-found message.
        if (inquiryBillIdObj == null) {
            return null;
        }
        // The id is parsed from toString, so both String and Number values work; a non-numeric
        // value throws NumberFormatException.
        Long pkId = Long.valueOf(inquiryBillIdObj.toString());
        return BusinessDataServiceHelper.loadSingle(pkId, "sou_inquiry");
    }
}
