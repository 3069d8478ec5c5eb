/*
 * Drives a dialog that applies an exceptional action to the bid bill named by the bidBillId custom
 * parameter: pause, end early, declare the project failed, or restart. afterBindData offers only
 * the actions the bill's current status allows. Pressing confirm reloads the bill, checks the
 * chosen action against its status, updates the status and timing fields, records the suggestion
 * text and saves through a backend save. For a failed project it also triggers the
 * purchase-application status update on the matching platform and asks the EAS interface to delete
 * data for the bill's source documents, after which the dialog closes.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.helper.platform.PlatFormEnvironmentHelper;
import kd.scm.common.helper.pmapply.BidBillFactory;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdate;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdateFactory;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.helper.OperateExecuteHelper;

public class SouExceptionPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(SouExceptionPlugin.class);
    private static final String SUPQUOENTRY = "supquoentry";
    private static final String QUOENTRY = "quoentry";

    /**
     * Choices follow the bill's status: pause only while bidding, restart only while paused, end
     * early and project failure always. Any non-bidding status also clears a previously chosen
     * result. If the bill can't be loaded the status is null, and only the two always-present
     * choices remain.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject bidBill = this.getSouBidBillForSave();
        String bidStatus = bidBill != null ? bidBill.getString("bidstatus") : null;
        ComboEdit result = this.getView().getControl("result");
        List<ComboItem> comboItems = new ArrayList<>();
        ComboItem pause = new ComboItem(new LocaleString(ResManager.loadKDString("暂停竞价", "SouExceptionPlugin_6", "scm-sou-formplugin",
            new Object[0])), "A");
        ComboItem stop = new ComboItem(new LocaleString(ResManager.loadKDString("提前结束", "SouExceptionPlugin_7", "scm-sou-formplugin",
            new Object[0])), "B");
        ComboItem terminate = new ComboItem(new LocaleString(ResManager.loadKDString("项目流标", "SouExceptionPlugin_8", "scm-sou-formplugin",
            new Object[0])), "C");
        ComboItem start = new ComboItem(new LocaleString(ResManager.loadKDString("竞价重启", "SouExceptionPlugin_9", "scm-sou-formplugin",
            new Object[0])), "D");
        if (BidStatusEnum.BIDDING.getVal().equals(bidStatus)) {
            comboItems.add(pause);
        } else {
            this.getModel().setValue("result", null);
        }
        comboItems.add(stop);
        comboItems.add(terminate);
        if (BidStatusEnum.PAUSED.getVal().equals(bidStatus)) {
            comboItems.add(start);
        }
        result.setComboItems(comboItems);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The confirm work runs here, before the operation continues through the framework; other
        // operation keys pass through untouched.
        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        switch (operateKey){
            case "confirm":
                confirm();
                break;
            default:
                break;
        }
    }

    /**
     * The bill is loaded fresh rather than read from this form's model; the result field holds A
     * (pause), B (end early), C (project failure) or D (restart).
     */
    private void confirm() {
        IDataModel model = this.getModel();

        IFormView view = this.getView();
        Date currDate = TimeServiceHelper.now();
        DynamicObject bidBill = this.getSouBidBillForSave();
        if (bidBill == null) {
            log.info("获取竞价单据信息失败。");
            return;
        }
        String bidStatus = bidBill.getString("bidstatus");
        String result = (String)model.getValue("result");
        // bidtime is the bidding duration in minutes, converted to milliseconds below.
        int bidTime = bidBill.getInt("bidtime");
        if (result != null) {
            switch (result) {
                case "A":
                    if (!bidStatus.equals(BidStatusEnum.BIDDING.getVal())) {
                        view.showErrorNotification(ResManager.loadKDString("只有竞价中的单据，才能暂停竞价。",
                            "SouExceptionPlugin_1", "scm-sou-formplugin", new Object[0]));
                        return;
                    }
                    // 如果是暂停，则记当前时间：单据状态（暂停），竞价剩余时间
                    bidBill.set("bidstatus", BidStatusEnum.PAUSED.getVal());
                    Date pauseTime = bidBill.getDate("pausetime");
                    long restOfTime = 0;
                    // A null pausetime marks a first pause, so the remaining time is measured from
                    // the opening date. Example: bidtime 30 gives 1,800,000 ms; opened 10 minutes
                    // ago (600,000 ms) leaves 1,200,000 ms.
                    if (pauseTime == null) {
                        Date openDate = bidBill.getDate("opendate");
                        // 剩余时间等于 竞价时长 - （当前时间-开标时间）
                        restOfTime = bidTime * 60 * 1000 - (currDate.getTime() - openDate.getTime());
                    } else {
                        // On a later pause the stored remainder is reduced by the time elapsed
                        // since the last restart, which case D records in pausestarttime.
                        restOfTime = bidBill.getLong("bidrestoftime");
                        Date pauseRestartDate =  bidBill.getDate("pausestarttime");
                        if (pauseRestartDate != null){
                        // 剩余时间剩余时间 - （当前时间-重启后保存的时间）

                            restOfTime -= (currDate.getTime() - pauseRestartDate.getTime());
                        }
                    }
                    // A remainder at or below zero means the countdown already ran out, so the
                    // dialog returns before anything is saved.
                    if (restOfTime <= 0) {
                        view.showErrorNotification(ResManager.loadKDString("竞价时间已结束，无需暂停。", "SouExceptionPlugin_2",
                            "scm-sou-formplugin", new Object[0]));
                        return;
                    }
                    bidBill.set("bidrestoftime", restOfTime);
                    // pausetime also serves as the marker that the bill has been paused before,
                    // which decides the branch above next time.
                    bidBill.set("pausetime", currDate);
                    // 暂停金额处理
                    setPauseAmt(bidBill);
					break;
                case "B":
                    // 如果是提前结束，则：单据状态（进入评标中）
                    if (!bidStatus.equals(BidStatusEnum.BIDDING.getVal())) {
                        view.showErrorNotification(ResManager.loadKDString("只有竞价中的单据，才能结束竞价。",
                            "SouExceptionPlugin_3", "scm-sou-formplugin", new Object[0]));
                        return;
                    }
                    // Ending early moves the bill to evaluation and passes the supplier entry
                    // status and supplier master updates to SouBidBillUtil.
                    bidBill.set("bidstatus", BidStatusEnum.EVALUATING.getVal());
                    SouBidBillUtil.updateSupEntryNotBiddingStatus(bidBill);
                    // 更新供应商基础资料
                    updateSupplierInfo(bidBill);
                    break;
                case "C":
                    // 如果是项目流标，则：单据状态（终止）
                    if (bidStatus.equals(BidStatusEnum.END.getVal())) {
                        view.showErrorNotification(ResManager.loadKDString("项目已流标，无需继续操作流标。",
                            "SouExceptionPlugin_0", "scm-sou-formplugin", new Object[0]));
                        return;
                    } else if (BidStatusEnum.EXECUTED.getVal().equals(bidStatus)) {
                        view.showErrorNotification(ResManager.loadKDString("已执行，不允许操作流标。",
                            "SouExceptionPlugin_10", "scm-sou-formplugin", new Object[0]));
                        return;
                    } else {
                        // 已有下游单据不能操作按钮
                        long souBidId = bidBill.getLong("id");
                        QFilter qFilter = new QFilter("billentry.srcbillid", "=", souBidId);
                        DynamicObject pmOrderDyn =
                            QueryServiceHelper.queryOne("pm_purorderbill", "id", new QFilter[] {qFilter});
                        if (pmOrderDyn != null) {
                            this.getView().showMessage(ResManager.loadKDString("竞价定标单已有下游单据，不能进行流标操作。",
                                "SouExceptionPlugin_11", "scm-sou-formplugin", new Object[0]));
                            return;
                        }
                    }
                    bidBill.set("bidstatus", BidStatusEnum.END.getVal());
                    SouBidBillUtil.updateSupEntryNotBiddingStatus(bidBill);
                    break;
                case "D":
                    // 如果是重新启动，则：记当前时间：单据状态（竞价中）
                    if (!bidStatus.equals(BidStatusEnum.PAUSED.getVal())) {
                        view.showErrorNotification(ResManager.loadKDString("不是暂停状态的无需启动。", "SouExceptionPlugin_4",
                            "scm-sou-formplugin", new Object[0]));
                        return;
                    }
                    bidBill.set("bidstatus", BidStatusEnum.BIDDING.getVal());
                    // This restart time is what the next pause subtracts from the stored remaining
                    // time.
                    bidBill.set("pausestarttime", TimeServiceHelper.now());
                    break;
                default:
                    break;
            }
            // Reached for every valid choice and for an unrecognised code, which saves the
            // suggestion text without changing the status.
            bidBill.set("terminate", model.getValue("suggestion"));
            OperateExecuteHelper.triggerSaveBackendIgnoreRights("sou_bidbill", new DynamicObject[] {bidBill});

            // Runs after the save, and only for project failure when both the CQ configuration and
            // the XH platform checks pass.
            if ("C".equals(result) && ApiConfigUtil.hasCQScmConfig() && PlatFormEnvironmentHelper.isXHPlatForm()) {
                PmApplyStatusUpdateFactory pmApplyStatusUpdateFactory = new BidBillFactory();
                PmApplyStatusUpdate pmApplyStatusUpdate = pmApplyStatusUpdateFactory.create("sou_bidbill", "terminate", "", new DynamicObject[] {bidBill});
                pmApplyStatusUpdate.execute();
            }
            // 项目流标时删除EAS接口的数据
            if ("C".equals(result)) {
                deleteEASInfo(bidBill);
            }
            this.getView().close();
        } else {
            view.showErrorNotification(
                ResManager.loadKDString("请填写处理结果。", "SouExceptionPlugin_5", "scm-sou-formplugin", new Object[0]));
        }

    }

    protected void deleteEASInfo(DynamicObject bidBill) {
        // EAS cleanup is attempted only when an EAS configuration exists.
        if (ApiConfigUtil.hasEASConfig()) {
            doDeleteEasInfo(bidBill);
        }
    }

    private void doDeleteEasInfo(DynamicObject bidBill) {
        // 获取单据的源单id、源行id
        DynamicObject inquiryEntry = null;
        // Sets collapse duplicate ids when several entries come from the same source bill.
        Set<String> srcBillidSet = new HashSet<String>(1024);
        Set<String> srcBillEntryidSet = new HashSet<String>(1024);
        DynamicObjectCollection inquiryCol = bidBill.getDynamicObjectCollection("materialentry");
        for (int j = 0; j < inquiryCol.size(); j++) {
            inquiryEntry = inquiryCol.get(j);
            srcBillidSet.add(inquiryEntry.getString("srcbillid"));
            srcBillEntryidSet.add(inquiryEntry.getString("srcentryid"));
        }
        // Request shape: data holds the source bill ids under soubid and the source entry ids
        // under soubidsrcentry, alongside code 200.
        Map<String, Object> param = new HashMap<String, Object>();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("soubid", srcBillidSet);
        dataMap.put("soubidsrcentry", srcBillEntryidSet);
        param.put("data", dataMap);
        param.put("code", 200);
        ApiUtil.souBillDeleteEAS(param);
    }

    private void updateSupplierInfo(DynamicObject bidBill) {
        SouBidBillUtil.updateSupplierInfo(bidBill);
    }

    /**
     * 对供应商最新报价排序，记录排名第一的金额为暂停金额
     * 
     * @param bidBill 竞价单
     */
    private void setPauseAmt(DynamicObject bidBill) {

        // Each supplier's newest quoted amount is ranked, with isDesc true when quotationtrend is
        // 3. The first ranked amount becomes pauseamt, and with no quotes pauseamt is left as it
        // was.
        Map<String, BigDecimal> supQuoAmtMap = SouBidBillUtil.getNewestSupQuoAmtMap(bidBill);
        boolean isDesc = "3".equals(bidBill.getString("quotationtrend"));
        List<Map.Entry<String, BigDecimal>> supQuoAmtList = SouBidBillUtil.rankSupQuoAmt(supQuoAmtMap, isDesc);

        if (supQuoAmtList.size() > 0) {
            bidBill.set("pauseamt", supQuoAmtList.get(0).getValue());
        }
    }

    private DynamicObject getSouBidBillForSave() {
        this.getParams();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        // Without a bidBillId parameter there is nothing to load and null is returned;
        // afterBindData then shows the reduced choice list, and confirm logs and returns.
        Object bidBillIdObj = param.get("bidBillId");
        if(bidBillIdObj == null) {
            return null;
        }
        Long billId = Long.valueOf(bidBillIdObj.toString());
        return BusinessDataServiceHelper.loadSingle(billId, "SOU_BIDBILL");
    }

    /**
     * Builds a filter-style map {id: {"=": billId}} from the same custom parameter, or returns
     * null when it is absent.
     */
    private Map<String, Map<String, Object>> getParams(){
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object bidBillIdObj = param.get("bidBillId");
        if(bidBillIdObj == null) {
            return null;
        }
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("=", Long.parseLong(bidBillIdObj.toString()));
        params.put("id", idMap);
        return params;
    }

}
