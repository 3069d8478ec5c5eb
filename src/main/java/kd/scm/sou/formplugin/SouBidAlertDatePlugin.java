/*
 * Changes the dates on a bid bill. The form opens with the current enrol, open, result and
 * delivery dates taken from the custom params. Each date is copied into an editable field and into
 * a matching old* field, so later checks can tell which dates were changed. Registration-related
 * UI is hidden when skipregistration is true, and some fields are locked depending on the bid
 * status. After any successful operation, validateDate checks the dates. For "confirm",
 * confirmAlert then writes the dates to the stored bid bill, possibly switches its status between
 * enrolment and deadline, saves it, and copies the new enrol date into the due date of linked
 * notice bills.
 */
package kd.scm.sou.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;

/**
 * description: 变更时间插件
 */
public class SouBidAlertDatePlugin extends AbstractFormPlugin {
    /**
     * Used to log the incoming custom params.
     */
    private Log log = LogFactory.getLog(this.getClass().getName());

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        Map<String, Object> param = parameter.getCustomParams();
        log.info("竞价时间变更时间参数param：" + param);
        // The old* fields keep the original dates, so validateDate can let unchanged dates stay in
        // the past while requiring changed ones to lie in the future.
        model.setValue("oldenrolldate", param.get("enrolldate"));
        model.setValue("enrolldate", param.get("enrolldate"));
        model.setValue("oldopendate", param.get("opendate"));
        model.setValue("opendate", param.get("opendate"));
        model.setValue("oldresultdate", param.get("resultdate"));
        model.setValue("resultdate", param.get("resultdate"));
        model.setValue("olddelidate1", param.get("delidate1"));
        model.setValue("delidate1", param.get("delidate1"));
        Object skipReg = param.get("skipregistration");
        // Only a Boolean true counts; a missing value or any other type means registration is not
        // skipped.
        boolean skipRegistration = Boolean.TRUE.equals(skipReg);
        if (skipRegistration) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap6");
        }
        // The bid status must be a String or null, since it is cast directly.
        String bidStatus = (String) param.get("bidstatus");
        // Examined, bidding and evaluating lock the enrol and open dates. Confirmed also locks the
        // result date. The delivery date stays editable in every status.
        if (BidStatusEnum.BEENEXAMINED.getVal().equals(bidStatus)
                || BidStatusEnum.BIDDING.getVal().equals(bidStatus)
                || BidStatusEnum.EVALUATING.getVal().equals(bidStatus)) {
            this.getView().setEnable(Boolean.FALSE, "enrolldate", "opendate");
        } else if (BidStatusEnum.CONFIRMED.getVal().equals(bidStatus)) {
            this.getView().setEnable(Boolean.FALSE, "enrolldate", "opendate", "resultdate");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        if (!event.getOperationResult().isSuccess()) {
            return;
        }
        /*时间校验*/
        if (this.validateDate()) {
            String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
            if ("confirm".equals(operateKey)) {
                this.confirmAlert();
            }
        }
    }

    /**
     * 修改单据
     */
    private void confirmAlert() {
        IFormView view = this.getView();
        DynamicObject bidBill = this.getBidBill();
        // The bill is missing if billid is absent from the params or nothing is loaded for that
        // id; then nothing is saved.
        if (null == bidBill) {
            view.showMessage(ResManager.loadKDString("未找到竞价单。", "SouBidAlertDatePlugin_0", "scm-sou-formplugin", new Object[0]));
            return;
        }
        IDataModel model = this.getModel();
        Object enrollDate = model.getValue("enrolldate");
        Object openDate = model.getValue("opendate");
        Object resultDate = model.getValue("resultdate");
        Object deliDate1 = model.getValue("delidate1");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object skipReg = parameter.getCustomParams().get("skipregistration");
        boolean skipRegistration = Boolean.TRUE.equals(skipReg);
        // When registration is skipped, the stored enrol date is left as it was.
        if (!skipRegistration) {
            bidBill.set("enrolldate", enrollDate);
        }
        bidBill.set("opendate", openDate);
        bidBill.set("resultdate", resultDate);
        bidBill.set("delidate1", deliDate1);
        //根据报名时间修改竞价状态
        if (!skipRegistration && null != enrollDate && TimeServiceHelper.now().before((Date) enrollDate) && BidStatusEnum.DEADLINE.getVal().equals(bidBill.getString("bidstatus"))) {//如果当前时间小于变更后报名截止时间，且变更前竞价状态是：报价截止，则竞价状态应该变为：报名中
            bidBill.set("bidstatus", BidStatusEnum.ENROLMENT.getVal());
        } else if (!skipRegistration && null != enrollDate && TimeServiceHelper.now().after((Date) enrollDate) && BidStatusEnum.ENROLMENT.getVal().equals(bidBill.getString("bidstatus"))) {//如果当前时间大于变更后报名截止时间，且变更前竞价状态是：报名中，则竞价状态应该变为：报价截止
            bidBill.set("bidstatus", BidStatusEnum.DEADLINE.getVal());
        }

        Object[] objs = SaveServiceHelper.save(new DynamicObject[]{bidBill});
        // Notices are updated and the form closes only when the save returned at least one object.
        if (objs.length > 0) {
            this.updateNoticeDate((Long) bidBill.getPkValue());
            view.showMessage(ResManager.loadKDString("变更时间成功。", "SouAlertDatePlugin_1", "scm-sou-formplugin", new Object[0]));
            view.close();
        }
    }

    /**
     * 更新通知单的截止日期
     *
     * @param inquiryId
     */
    private void updateNoticeDate(Long inquiryId) {
        // Finds bills generated downstream of this bid bill through bill tracking, grouped by
        // target entity key; only sou_notice targets are used.
        Map<String, HashSet<Long>> targetDataMap = BFTrackerServiceHelper.findTargetBills("sou_bidbill", new Long[]{inquiryId});

        Set<Long> noticeSet = targetDataMap.get("sou_notice");
        //存在下游通知单
        if (null != noticeSet) {
            // Every linked notice gets the form's enrol date as its due date.
            Object enrollDate = this.getModel().getValue("enrolldate");
            String selectProperties = "id,duedate";
            QFilter filter = new QFilter("id", "in", noticeSet);
            DynamicObject[] noticeObjs = BusinessDataServiceHelper.load("sou_notice", selectProperties, new QFilter[]{filter});
            for (int i = 0; i < noticeObjs.length; i++) {
                DynamicObject noticeObj = noticeObjs[i];
                noticeObj.set("duedate", enrollDate);
            }
            SaveServiceHelper.save(noticeObjs);

        }
    }

    private DynamicObject getBidBill() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> params = parameter.getCustomParams();
        Object bidBillIdObj = params.get("billid");
        if (bidBillIdObj == null) {
            return null;
        }
        // Only these fields are loaded, and the changes in confirmAlert touch a subset of them.
        String selectFields = "id,billno,bizstatus,enrolldate,opendate,resultdate,delidate1,bidstatus";

        return BusinessDataServiceHelper.loadSingle(bidBillIdObj, "sou_bidbill", selectFields);
    }


    /**
     * 时间校验
     *
     * @return
     */
    public boolean validateDate() {
        // Now is read once, so every comparison below uses the same instant.
        Date now = TimeServiceHelper.now();

        Date enrolldate = (Date) this.getModel().getValue("enrolldate");
        Date opendate = (Date) this.getModel().getValue("opendate");
        Date resultdate = (Date) this.getModel().getValue("resultdate");
        Object delidate1 = this.getModel().getValue("delidate1");

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object skipReg = parameter.getCustomParams().get("skipregistration");
        boolean skipRegistration = Boolean.TRUE.equals(skipReg);
        // The enrol date is required unless registration is skipped. The open and result dates are
        // always required, while the delivery date is optional.
        if (!skipRegistration && null == enrolldate) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写变更后时间。", "SouBidAlertDatePlugin_8", "scm-sou-formplugin", new Object[0]));
            return false;
        }
        if (opendate == null || resultdate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写变更后时间。", "SouBidAlertDatePlugin_8", "scm-sou-formplugin", new Object[0]));
            return false;
        }

        //变更前的时间
        Date oldEnrollDate = (Date) this.getModel().getValue("oldenrolldate");
        Date oldOpenDate = (Date) this.getModel().getValue("oldopendate");
        Date oldResultDate = (Date) this.getModel().getValue("oldresultdate");
        Object oldDeliDate1 = this.getModel().getValue("olddelidate1");


        // A changed date must be strictly later than now. For example, an open date still equal to
        // its old value passes even if it is already in the past.
        if (!skipRegistration && enrolldate != null && (!enrolldate.equals(oldEnrollDate) && enrolldate.compareTo(now) <= 0)) {
            this.getView().showTipNotification(ResManager.loadKDString("报名截止时间的变更后时间应大于当前时间，请重新选择。", "SouBidAlertDatePlugin_1", "scm-sou-formplugin", new Object[0]));
            return false;
        }
        // The dates must be strictly increasing: enrol, then open, then result, then delivery.
        // Equal times fail because the checks reject compareTo <= 0.
        if (!skipRegistration && enrolldate != null && opendate.compareTo(enrolldate) <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("预计竞价开始时间的变更后时间应大于报名截止时间，请重新选择。", "SouBidAlertDatePlugin_2", "scm-sou-formplugin", new Object[0]));
            return false;
        }
        if ((!opendate.equals(oldOpenDate) && opendate.compareTo(now) <= 0)) {
            this.getView().showTipNotification(ResManager.loadKDString("预计竞价开始时间的变更后时间应大于当前时间，请重新选择。", "SouBidAlertDatePlugin_3", "scm-sou-formplugin", new Object[0]));
            return false;
        }
        if (resultdate.compareTo(opendate) <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("预计公布结果的变更后时间应大于预计竞价开始时间，请重新选择。", "SouBidAlertDatePlugin_4", "scm-sou-formplugin", new Object[0]));
            return false;
        }
        if ((!resultdate.equals(oldResultDate) && resultdate.compareTo(now) <= 0)) {
            this.getView().showTipNotification(ResManager.loadKDString("预计公布结果的变更后时间应大于当前时间，请重新选择。", "SouBidAlertDatePlugin_5", "scm-sou-formplugin", new Object[0]));
            return false;
        }
        // The delivery date is compared with the result date only when a delivery date is filled
        // in.
        if (null != delidate1 && ((Date) delidate1).compareTo(resultdate) <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("交货的变更后时间应大于预计公布结果时间，请重新选择。", "SouBidAlertDatePlugin_6", "scm-sou-formplugin", new Object[0]));
            return false;
        }
        if (null != delidate1 && ((!delidate1.equals(oldDeliDate1) && ((Date) delidate1).compareTo(now) <= 0))) {
            this.getView().showTipNotification(ResManager.loadKDString("交货的变更后时间应大于当前时间，请重新选择。", "SouBidAlertDatePlugin_7", "scm-sou-formplugin", new Object[0]));
            return false;
        }
        // Checks stop at the first failure, so the user sees one tip at a time.
        return true;
    }

}
