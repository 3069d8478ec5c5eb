/*
 * Serves the list of bid confirmation bills ("sou_bidbillcfm"): it limits the grid to audited
 * bills, shows or hides toolbar buttons by integration settings, and routes toolbar actions into
 * modal dialogs for awarding, terminating, refunding deposits and pushing orders.
 * beforeDoOperation and beforeItemClick check the selected bills and cancel actions that break
 * status or supplier rules. afterDoOperation runs only after a successful operation and hands off
 * to helpers that open dialogs through openDealPage, each tagged with an action id. closedCallBack
 * switches on those ids to finish the work. Awarding takes a mutex lock in confirmBid that
 * closedCallBack releases whether or not the dialog returns data.
 */
package kd.scm.sou.formplugin.list;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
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
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.helper.platform.PlatFormEnvironmentHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.SouBidCfmBillUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouPermUtil;
import kd.scm.sou.common.SouSendMessageUtil;
import kd.scm.sou.common.helper.IPRepeatHelper;
import kd.scm.sou.service.SouBidBillToERPOrderService;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SouBidBillCfmList extends SouCoreBillListPlugin {
    /**
     * Holds the same text as the "botpList" callback id that openBotpListPage and closedCallBack
     * write out literally; neither of them reads this constant.
     */
    private static final String ACTION_BOTPLIST = "botpList";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Runs on every data bind, so button visibility always follows the current integration
     * configuration.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The EAS configuration switches the "toorder", "bar_supplier" and "eas_push" buttons on
        // or off as a group.
        if (ApiConfigUtil.hasEASConfig()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"toorder"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_supplier"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"eas_push"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"toorder"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_supplier"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"eas_push"});
        }
        // A separate configuration check switches "baritemap1" and "tbltrace" on or off together,
        // independently of the EAS group.
        if (ApiConfigUtil.hasCQScmConfig()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"baritemap1"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"tbltrace"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"baritemap1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"tbltrace"});
        }
        // Takes no arguments, so the status refresh does not depend on which rows are selected,
        // and it runs after the visibility settings.
        SouBidBillUtil.updateBidStatus();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            // Both publish operations need one selected bill in the confirmed or executed state.
            // If no bill comes back, the operation is cancelled without a message from this
            // method.
            case "push1":
            case "push2":
                IFormView view = this.getView();
                DynamicObject sou_bidBillCfm = BillFormUtil.getSelectData(view, "sou_bidbillcfm");
                if (null == sou_bidBillCfm) {
                    e.setCancel(true);
                    break;
                }
                String bidstatus = sou_bidBillCfm.getString("bidstatus");
                if (!BidStatusEnum.CONFIRMED.getVal().equals(bidstatus) && !BidStatusEnum.EXECUTED.getVal().equals(bidstatus)) {
                    this.getView().showMessage(ResManager.loadKDString("项目状态不是\u201c已定标/已执行\u201d，不能发布结果公告。", "SouBidBillCfmEdit_17", "scm-sou-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            // Two-pass check. On the first pass the "hasValidate" option variable is blank, so the
            // quote entries are checked for suppliers sharing an IP. A hit cancels the operation
            // and asks the user; confirmCallBack re-invokes it with hasValidate set, which skips
            // this check.
            case "bidaudit":
                // getSelectData shows its own message when the selection is not exactly one row.
                // The operation is then not cancelled here and runs without the IP check.
                DynamicObject selectData = this.getSelectData();
                if (selectData != null) {
                    String hasValidate = (String) ((AbstractOperate) e.getSource()).getOption().getVariables().get("hasValidate");
                    if (StringUtils.isBlank(hasValidate)) {
                        DynamicObjectCollection quoteEntry = selectData.getDynamicObjectCollection("entryentity2");
                        boolean hasRepeatIP = IPRepeatHelper.hasRepeatIP(quoteEntry, "quotesupplier_id", "ipaddress");
                        if (hasRepeatIP) {
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("iprepeatcallback", this);
                            this.getView().showConfirm(ResManager.loadKDString("存在IP重复的供应商，请确认是否继续？", "SouCompareAssistantBatchPlugin_29", "scm-sou-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                            e.setCancel(true);
                        }
                    }
                }
        }
    }

    /**
     * Validates toolbar clicks before they run. Any setCancel here stops the click for the whole
     * selection.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        BillList list = (BillList) this.getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        // For the supplier button, every selected bill is loaded and the bill numbers not in the
        // confirmed or executed state are collected. The "tosupplier" operation name from form
        // metadata is put into the rejection message.
        if (StringUtils.equals(itemKey, "bar_supplier")) {
            String entityTypeId = ((ListView) this.getView()).getBillFormId();
            FormOperate tosupplier = (FormOperate) FormMetadataCache.getFormOperation(entityTypeId, "tosupplier");
            String operateName = tosupplier.getOperateName().getLocaleValue();
            List<String> billnoList = new ArrayList();
            DynamicObject[] dyos = this.getSelectData(objects);

            for (DynamicObject dyo : dyos) {
                String bidStatus = dyo.getString("bidstatus");
                if (!StringUtils.equals(bidStatus, BidStatusEnum.CONFIRMED.getVal()) && !StringUtils.equals(bidStatus, BidStatusEnum.EXECUTED.getVal())) {
                    billnoList.add(dyo.getString("billno"));
                }
            }

            // A single bill in the wrong status rejects the whole click. The returned message
            // lists every offending bill number, for example "[B001, B003]".
            if (!billnoList.isEmpty()) {
                this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("单据{0}不是已定标/已执行状态，不能生成{1}。", "SouBidBillList_20", "scm-sou-formplugin", new Object[0]), billnoList.toString(), operateName));
                evt.setCancel(true);
                return;
            }
        } else if (objects.length == 0 && "toorder".equals(itemKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SouBidBillList_21", "scm-sou-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        // Downstream bills may only be linked when the winning supplier is not a potential supplier
        if (StringUtils.equals(itemKey, "toorder") || StringUtils.equals(itemKey, "bar_supplier") || StringUtils.equals(itemKey, "baritemap1")) {
            StringBuilder errorInfo = new StringBuilder();
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();
            // The query selects entry fields, so the result has one row per supplier entry rather
            // than one per bill. A bill with two winning entries of status "QZGYS" therefore adds
            // two lines to the error text.
            DynamicObjectCollection bidBills = QueryServiceHelper.query("sou_bidbillcfm", "id,billno,entryentity1.entrysupplier.supplier_status.number,entryentity1.supentrystatus", new QFilter[]{new QFilter("id", "in", pks)});

            for (DynamicObject bidBill : bidBills) {
                if (SupBidStatusEnum.WINTHEBID.getVal().equals(bidBill.getString("entryentity1.supentrystatus")) && "QZGYS".equals(bidBill.getString("entryentity1.entrysupplier.supplier_status.number"))) {
                    errorInfo.append(bidBill.getString("billno")).append(":").append(ResManager.loadKDString("中标供应商为潜在供应商，认证为正式供应商才能关联下游单据。", "SouBidBillCfmList_7", "scm-sou-formplugin", new Object[0])).append("\n");
                }
            }

            String errorString = errorInfo.toString();
            // Any accumulated line cancels the click for all selected bills, including the ones
            // that passed.
            if (!"".equals(errorString)) {
                this.getView().showMessage(ResManager.loadKDString("潜在供应商校验", "SouBidBillList_25", "scm-sou-formplugin", new Object[0]), errorString, MessageTypes.Default);
                evt.setCancel(true);
            }
        }

    }

    /**
     * Follow-up work runs only when an operation result exists and reports success, so failed or
     * cancelled operations never open dialogs.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "bidaudit":
                    this.confirmBid();
                    break;
                case "returncash":
                    this.retDeposit();
                    break;
                case "bidhall":
                    // closedCallBack has no case for "bidHallAtionId", so closing the bid hall
                    // only triggers the generic list refresh, and only when it returns data.
                    SouBidBillUtil.openBidHall("sou_bidbillcfm", this.getView(), this.getSelectData(), new CloseCallBack(this, "bidHallAtionId"));
                    break;
                case "terminate":
                    this.terninate();
                    break;
                case "toeasorder":
                    this.toOrder();
                    break;
                case "mytrackup":
                    this.trackUp();
                    break;
                case "traceorder":
                    BillList list = (BillList) this.getView().getControl("billlistap");
                    Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
                    // With no selected rows, the trace operation does nothing further.
                    if (objects.length != 0) {
                        SouCommonUtil.traceDowOrder(objects, this.getView(), "sou_bidbillcfm");
                    }
            }
        }

    }

    /**
     * Opens the award dialog only when the bill is in evaluation and not set to auto-confirm. It
     * also holds a mutex on the bill until closedCallBack releases it.
     */
    private void confirmBid() {
        DynamicObject souBillCfmObj = this.getSelectData();
        if (souBillCfmObj != null) {
            IFormView view = this.getView();
            String bidStatus = souBillCfmObj.getString("bidstatus");
            String autoconfirm = souBillCfmObj.getString("autoconfirm");
            // The status is read with getString and equals is called on it, so a bill must carry a
            // bid status here.
            if (!bidStatus.equals(BidStatusEnum.EVALUATING.getVal())) {
                view.showErrorNotification((new LocaleString(ResManager.loadKDString("不是评标中，无法定标。", "SouBidBillCfmList_0", "scm-sou-formplugin", new Object[0]))).toString());
            } else if ("true".equals(autoconfirm)) {
                view.showErrorNotification((new LocaleString(ResManager.loadKDString("自动定标的项目不允许手动定标审批。", "SouBidBillCfmEdit_13", "scm-sou-formplugin", new Object[0]))).toString());
            } else {
                // The bill must have a currency; its primary key is passed to the dialog as
                // "curr".
                Object curr = souBillCfmObj.getDynamicObject("curr").getPkValue();
                String quotemode = souBillCfmObj.getString("quotemode");
                // The lock is keyed by entity name, bill pk and "bidaudit". If another user holds
                // it, the user is notified and no dialog opens, so there is nothing to release.
                if (!MutexHelper.require(souBillCfmObj.getDataEntityType().getName(), souBillCfmObj.getPkValue(), "bidaudit", true, new StringBuilder(1))) {
                    view.showErrorNotification(ResManager.loadKDString("该单据正在被其他用户定标，请稍后再试。", "SouBidBillCfmList_15", "scm-sou-formplugin", new Object[0]));
                    return;
                }
                // Quote mode "2" opens the per-entry award page with "bidAuditActionId"; every
                // other mode opens the whole-bill page with "tblauditActionId". closedCallBack
                // treats both ids the same.
                if (StringUtils.equals(quotemode, "2")) {
                    this.openDealPage("sou_bidconfirmbyentry", souBillCfmObj.getPkValue(), "bidAuditActionId", curr, ShowType.Modal);
                } else {
                    this.openDealPage("sou_bidconfirm", souBillCfmObj.getPkValue(), "tblauditActionId", curr, ShowType.Modal);
                }

            }
        }
    }

    /**
     * Bills in the END status are rejected. Any other status opens the exception dialog with an
     * empty currency parameter.
     */
    private void terninate() {
        DynamicObject souBillCfmObj = this.getSelectData();
        if (souBillCfmObj != null) {
            String bidStatus = souBillCfmObj.getString("bidstatus");
            if (bidStatus.equals(BidStatusEnum.END.getVal())) {
                this.getView().showErrorNotification((new LocaleString(ResManager.loadKDString("已流标的项目不允许再暂停、提前结束、项目流标。", "SouBidBillCfmList_1", "scm-sou-formplugin", new Object[0]))).toString());
            } else {
                this.openDealPage("sou_exception", souBillCfmObj.getPkValue(), "tblterminateActionId", "", ShowType.Modal);
            }
        }
    }

    /**
     * The deposit check comes first. A zero deposit is rejected whatever the status; otherwise the
     * bill must be confirmed, executed or ended.
     */
    private void retDeposit() {
        DynamicObject souBillCfmObj = this.getSelectData();
        if (souBillCfmObj != null) {
            IFormView view = this.getView();
            String bidStatus = souBillCfmObj.getString("bidstatus");
            BigDecimal cashDeposit = CommonUtil.getBigDecimalPro(souBillCfmObj.get("cashdeposit"));
            // compareTo ignores scale, so a deposit stored as 0.00 still counts as zero, whereas
            // BigDecimal.equals would treat 0.00 and 0 as different.
            if (cashDeposit.compareTo(BigDecimal.ZERO) == 0) {
                view.showErrorNotification((new LocaleString(ResManager.loadKDString("保证金为零，无须退保证金。", "SouBidBillCfmList_3", "scm-sou-formplugin", new Object[0]))).toString());
            } else if (!bidStatus.equals(BidStatusEnum.CONFIRMED.getVal()) && !bidStatus.equals(BidStatusEnum.EXECUTED.getVal()) && !bidStatus.equals(BidStatusEnum.END.getVal())) {
                view.showErrorNotification((new LocaleString(ResManager.loadKDString("未定标或流标，无法退保证金。", "SouBidBillCfmList_4", "scm-sou-formplugin", new Object[0]))).toString());
            } else {
                this.openDealPage("sou_retdeposit", souBillCfmObj.getPkValue(), "tblcashActionId", "", ShowType.Modal);
            }
        }
    }

    /**
     * Returns the one selected bill fully loaded. A selection of zero or several rows shows a
     * message and returns null, so every caller must handle null.
     */
    protected DynamicObject getSelectData() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        if (list != null) {
            Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
            if (objects == null || objects.length != 1) {
                this.getView().showMessage(ResManager.loadKDString("有且只能选择一行分录操作。", "SouBidBillCfmList_5", "scm-sou-formplugin", new Object[0]));
                return null;
            } else {
                DynamicObject[] objs = this.getSelectData(objects);
                // The row may no longer load, for example if it was deleted after selection; that
                // case also yields null.
                return objs.length > 0 ? objs[0] : null;
            }
        } else {
            return null;
        }
    }

    /**
     * A null argument falls back to the grid's current selection. Ids are converted to Long before
     * loading full "sou_bidbillcfm" objects with the type taken from a fresh empty instance.
     */
    protected DynamicObject[] getSelectData(Object[] ids) {
        List<Object> idList = new ArrayList();
        if (ids != null) {
            Collections.addAll(idList, ids);
        } else {
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
            Collections.addAll(idList, objects);
        }

        List<Long> idLists = CommonUtil.getLongList(idList);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sou_bidbillcfm");
        return BusinessDataServiceHelper.load(idLists.toArray(), dynamicObject.getDynamicObjectType());
    }

    /**
     * Passes the bill pk as "bidBillId" and obj as "curr" to the dialog. The action id carried by
     * the close callback is what closedCallBack switches on.
     */
    private void openDealPage(String pageKey, Object pkVale, String actionId, Object obj, ShowType type) {
        Map<String, Object> paramMap = new HashMap(16);
        paramMap.put("bidBillId", pkVale);
        paramMap.put("curr", obj);
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId), type));
    }

    public void push1688(ItemClickEvent evt) {

    }

    /**
     * Checks the selected bills against EAS order rules. The result map's "succed" value is the
     * string "true" or "false", and "botp" is either an empty string or a list of conversion
     * rules.
     */
    protected void toOrder() {
        IFormView view = this.getView();
        BillList list = (BillList) this.getView().getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] dynamicObjs = this.getSelectData(pks);
        if (null == dynamicObjs) {
            view.showMessage(ResManager.loadKDString("选中的单据不符合要求。", "SouBidBillCfmList_6", "scm-sou-formplugin", new Object[0]));
        } else {
            Map<String, Object> resultMap = SouBidCfmBillUtil.verifyEASOrder(dynamicObjs);
            if ("true".equals(resultMap.get("succed"))) {
                Object botpNumber = resultMap.get("botp");
                // No rule list means a direct push with no rule. Otherwise the user picks a rule
                // in the chooser, and the push resumes from closedCallBack under "botpList".
                if ("".equals(botpNumber)) {
                    DynamicObject[] objs = this.getSelectData(pks);
                    this.doPushERPOrder(objs, null);
                } else {
                    // The selected pks are joined into one string here and split back on "," in
                    // closedCallBack.
                    this.openBotpListPage(CommonUtil.objs2str(pks), (List) resultMap.get("botp"), "order");
                }
            }

            // Only the explicit "false" shows the returned title and message. Any other value
            // leaves the user without feedback.
            if ("false".equals(resultMap.get("succed"))) {
                this.getView().showMessage(resultMap.get("title").toString(), resultMap.get("message").toString(), MessageTypes.Default);
            }

        }
    }

    /**
     * Opens the rule chooser modally, passing the rules, the target bill type and the pk string.
     * It returns a map with "rule" and "pkstr" to the "botpList" case.
     */
    protected void openBotpListPage(String pkStr, List<Object> ruleList, String toBillType) {
        Map<String, Object> param = new HashMap(16);
        param.put("rules", ruleList);
        param.put("tobilltype", toBillType);
        param.put("pkstr", pkStr);
        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param, new CloseCallBack(this, "botpList"), ShowType.Modal);
        this.getView().showForm(formParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object rule;
        boolean isConfirmed;
        Object returnData = closedCallBackEvent.getReturnData();
        DynamicObject selectData;
        // A null return means the dialog closed without a result.
        if (returnData == null) {
            // Dialog closed without result: release the bid audit lock
            switch (closedCallBackEvent.getActionId()) {
                // Both award ids fall through to default and return, so the held "bidaudit" lock
                // is released but the list is not refreshed.
                case "tblauditActionId":
                case "bidAuditActionId":
                    selectData = this.getSelectData();
                    if (selectData != null) {
                        // The lock is released with the id as a string, matching the entity name
                        // and operation key used by MutexHelper.require in confirmBid.
                        MutexHelper.release(selectData.getDataEntityType().getName(), "bidaudit", String.valueOf(selectData.get("id")));
                    }
                default:
                    return;
            }
        } else {
            Map<String, Object> result = (Map) returnData;
            switch (closedCallBackEvent.getActionId()) {
                case "tblauditActionId":
                case "bidAuditActionId":
                    // The award dialog must return "isConfirmed" as a Boolean; a missing key fails
                    // on unboxing.
                    isConfirmed = (Boolean) result.get("isConfirmed");
                    selectData = this.getSelectData();
                    if (selectData != null) {
                        if (isConfirmed) {
                            String billno = selectData.getString("billno");
                            // Order matters: supplier notices go out first, then the win and loss
                            // messaging operations run in non-strict mode, and finally
                            // "bidauditconfirm" is invoked on the view.
                            this.beforeSendMessage(billno);
                            OperateOption option = OperateOption.create();
                            option.setVariableValue("isStrict", "false");
                            OperationServiceHelper.executeOperate("sendmsgtowin", "sou_bidbillcfm", new Object[]{selectData.get("id")}, option);
                            OperationServiceHelper.executeOperate("sendmsgtofail", "sou_bidbillcfm", new Object[]{selectData.get("id")}, option);
                            this.getView().invokeOperation("bidauditconfirm");
                        }

                        // Released whether or not the award was confirmed, so cancelling inside
                        // the dialog also frees the bill for other users.
                        MutexHelper.release(selectData.getDataEntityType().getName(), "bidaudit", String.valueOf(selectData.get("id")));
                    }
                    break;
                case "botpList":
                    rule = result.get("rule");
                    // Closing the chooser without picking a rule returns before the refresh.
                    if (rule == null) {
                        return;
                    }

                    Object[] pks = CommonUtil.str2objs(String.valueOf(result.get("pkstr")), ",");
                    this.pushOrder(pks, String.valueOf(rule));
            }

            // Refresh runs after any handled or unhandled action id that returned data, except the
            // early returns above.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * The route depends on the selected entry rows: with at least one entry selected on the
     * platform flagged by PlatFormEnvironmentHelper, only those entries go through
     * SouBidBillToERPOrderService; otherwise whole bills go to SouBidCfmBillUtil.toOrder.
     */
    private void doPushERPOrder(DynamicObject[] bills, String botpNumber) {
        BillList billListGrid = (BillList) this.getView().getControl("billlistap");
        Object[] entryPrimaryKeyValues = billListGrid.getSelectedRows().getEntryPrimaryKeyValues();
        Set<Long> entryIds = new HashSet(entryPrimaryKeyValues.length);

        for (Object entryPrimaryKeyValue : entryPrimaryKeyValues) {
            // Entry keys are cast straight to Long, so they must be Long values.
            entryIds.add((Long) entryPrimaryKeyValue);
        }

        if (!entryIds.isEmpty() && PlatFormEnvironmentHelper.isXKGalaxyPlatForm()) {
            SouBidBillToERPOrderService service = new SouBidBillToERPOrderService();
            // An empty rule number is turned into null, so "" and null mean the same to both push
            // paths.
            Map<String, Object> resultMap = service.pushERPOrder(bills, entryIds, "".equals(botpNumber) ? null : botpNumber);
            SouBidCfmBillUtil.dealReturnResult((String) resultMap.get("message"), bills, "entryentity", this.getView(), "F");
        } else {
            SouBidCfmBillUtil.toOrder(bills, "entryentity", "".equals(botpNumber) ? null : botpNumber, this.getView());
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer to the IP prompt continues. Setting "hasValidate" makes
        // beforeDoOperation skip the IP check on this second run, which prevents an endless prompt
        // loop.
        if (StringUtils.equals("iprepeatcallback", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            option.setVariableValue("hasValidate", "true");
            this.getView().invokeOperation("bidaudit", option);
        }

    }

    /**
     * Reloads the bills named by the chooser's pk string, then pushes them with the chosen rule.
     */
    private void pushOrder(Object[] pks, String botpNumber) {
        DynamicObject[] objs = this.getSelectData(pks);
        this.doPushERPOrder(objs, botpNumber);

    }

    /**
     * Opens the upstream and downstream tracker in a new main tab for the selected bills, after
     * dropping bill types the user may not view.
     */
    private void trackUp() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        if (pks != null && pks.length > 0) {
            // Permission is checked against every selected bill. A bill type is denied when any
            // selected bill lacks the view right for it.
            List<String> errMsgList = new ArrayList();
            List<String> noPermBill = new ArrayList();
            if (!SouPermUtil.hasSouBillViewRightForOrg(pks, "sou_bidbillcfm", "sou_bidbill")) {
                noPermBill.add("sou_bidbill");
                errMsgList.add(ResManager.loadKDString("没有“竞价发布”的“查询”权限。", "SouBidBillCfmList_11", "scm-sou-formplugin", new Object[0]));
            }

            if (!SouPermUtil.hasSouBillViewRightForOrg(pks, "sou_bidbillcfm", "sou_notice")) {
                noPermBill.add("sou_notice");
                errMsgList.add(ResManager.loadKDString("您没有“公告管理”的“查询”权限。", "SouBidBillCfmList_12", "scm-sou-formplugin", new Object[0]));
            }

            // The error texts are joined with a full-width comma into one message that is shared
            // by both outcomes below.
            String errMsg = String.join("，", errMsgList);
            Map<String, HashSet<Long>> result = this.getTrackUpBill(pks);
            // Bill types without view permission are removed from the tracker map, so their ids
            // never reach the tracker page.
            result.entrySet().removeIf((entry) -> {
                return noPermBill.contains(entry.getKey());
            });
            // Only an empty map after removal blocks the tab. For example, with no "sou_bidbill"
            // right but a "sou_notice" right and notices found, the tab opens with notices only
            // and carries the permission message.
            if (!noPermBill.isEmpty() && result.isEmpty()) {
                this.getView().showErrorNotification(errMsg);
            } else {
                Map<String, Object> customParams = new HashMap(16);
                customParams.put("param", result);
                if (!errMsgList.isEmpty()) {
                    customParams.put("permMsg", errMsg);
                }

                FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, (CloseCallBack) null, ShowType.MainNewTabPage);
                this.getView().showForm(formParam);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SouBidBillList_18", "scm-sou-formplugin", new Object[0]));
        }

    }

    /**
     * Puts the selected pks under "sou_bidbill" and asks the BOTP tracker for bills generated from
     * them, keeping only the "sou_notice" targets. Other target types are dropped.
     */
    private Map<String, HashSet<Long>> getTrackUpBill(Object[] pks) {
        Map<String, HashSet<Long>> resultMap = new HashMap();
        HashSet<Long> cfmPkSet = new HashSet();

        for (Object pk : pks) {
            // Selected pks are cast to Long, so the list must supply Long primary keys.
            cfmPkSet.add((Long) pk);
        }

        resultMap.put("sou_bidbill", cfmPkSet);
        Map<String, HashSet<Long>> noticeResult = BFTrackerServiceHelper.findTargetBills("sou_bidbill", (Long[]) cfmPkSet.toArray(new Long[0]));
        if (noticeResult != null && !noticeResult.isEmpty() && noticeResult.get("sou_notice") != null) {
            resultMap.put("sou_notice", noticeResult.get("sou_notice"));
        }

        return resultMap;
    }

    /**
     * Returns true as soon as any selected bill has an entry that is both winning and of supplier
     * status "QZGYS". It returns false when no row matches or nothing is selected.
     */
    public boolean hasQZGYS() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        DataSet ds = QueryServiceHelper.queryDataSet(this.getPluginName(), "sou_bidbillcfm", "entryentity1.entrysupplier.supplier_status.number,entryentity1.supentrystatus", new QFilter[]{new QFilter("id", "in", pks)}, (String) null);
        // Mirrors try-with-resources: the DataSet is always closed, and a failure while closing is
        // attached as suppressed to an earlier error instead of replacing it.
        Throwable primaryError = null;

        try {
            Iterator rowItr = ds.iterator();

            boolean isHasQZGYS;
            // Stops at the first match, so the remaining rows are never read before the finally
            // block closes the DataSet.
            do {
                if (!rowItr.hasNext()) {
                    return false;
                }

                Row row = (Row) rowItr.next();
                isHasQZGYS = SupBidStatusEnum.WINTHEBID.getVal().equals(row.getString("entryentity1.supentrystatus")) && "QZGYS".equals(row.getString("entryentity1.entrysupplier.supplier_status.number"));
            } while (!isHasQZGYS);

            return true;
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }
        }
    }

    /**
     * Replaces the list filter: only audited bills whose "soubidbillcfmparam" flag is false are
     * shown. They are sorted by bill status and then by newest bill date first.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        qFilter.and(new QFilter("soubidbillcfmparam", "=", false));
        e.addCustomQFilter(qFilter);
        e.setOrderBy("billstatus,billdate desc");
    }

    // Notifies each winning or losing supplier of the bid result
    private void beforeSendMessage(String billno) {
        // Querying entry fields gives one row per supplier entry of the bill, with the header
        // person and creator repeated on every row.
        DynamicObjectCollection bidBillCfmDC = QueryServiceHelper.query("sou_bidbillcfm", "billno,entryentity1.entrysupplier.bizpartner_id,entryentity1.supenroll.id,entryentity1.supentrystatus,person.name,creator.name,person.id,creator.id", new QFilter[]{new QFilter("billno", "=", billno)});

        for (DynamicObject supplierDO : bidBillCfmDC) {
            long bizPartnerPkId = supplierDO.getLong("entryentity1.entrysupplier.bizpartner_id");
            long supenroll = supplierDO.getLong("entryentity1.supenroll.id");
            // Entries without a business partner id (0) are skipped, because the message is
            // addressed by partner.
            if (bizPartnerPkId == 0L) {
                continue;
            }

            List<Long> ids = new ArrayList();
            ids.add(supenroll);
            // The quote bill is looked up by the same bill number on every row. If none exists,
            // the row is skipped at the null check below.
            DynamicObject quoBidBillDO = QueryServiceHelper.queryOne("quo_bidbill", "id,billno,name", new QFilter[]{new QFilter("billno", "=", billno)});
            String adoptStr;
            // Entry status "F" selects the won text and "G" the lost text; entries with any other
            // status get no message.
            if ("F".equals(supplierDO.getString("entryentity1.supentrystatus"))) {
                adoptStr = ResManager.loadKDString("已中标", "SouBidBillCfmList_13", "scm-sou-formplugin", new Object[0]);
            } else {
                if (!"G".equals(supplierDO.getString("entryentity1.supentrystatus"))) {
                    continue;
                }

                adoptStr = ResManager.loadKDString("未中标", "SouBidBillCfmList_14", "scm-sou-formplugin", new Object[0]);
            }

            if (quoBidBillDO != null) {
                String content = MessageFormat.format(ResManager.loadKDString("竞价查询单（项目名称：{0}，项目编号：{1}）的结果状态为{2}，请您查阅。", "SouBidBillCfmList_9", "scm-sou-formplugin", new Object[0]), quoBidBillDO.getString("name"), quoBidBillDO.getString("billno"), adoptStr);
                Map<String, String> msgParams = new HashMap();
                String personName = supplierDO.getString("person.name");
                // The bill's person is the sender when it has a name; otherwise the creator is
                // used, even if the creator's name is empty.
                if (personName != null && !"".equals(personName)) {
                    msgParams.put("senderId", String.valueOf(supplierDO.getLong("person.id")));
                    msgParams.put("senderName", personName);
                } else {
                    String creatorName = supplierDO.getString("creator.name");
                    msgParams.put("senderId", String.valueOf(supplierDO.getLong("creator.id")));
                    msgParams.put("senderName", creatorName);
                }

                msgParams.put("title", ResManager.loadKDString("竞价结果通知", "SouBidBillCfmList_8", "scm-sou-formplugin", new Object[0]));
                msgParams.put("failMsgTitle", ResManager.loadKDString("竞价结果通知发送失败，请通知业务部门跟进。", "SouBidBillCfmList_10", "scm-sou-formplugin", new Object[0]));
                msgParams.put("content", content);
                msgParams.put("failMsgContent", String.format(ResManager.loadKDString("以下为发送失败信息：%1$s", "SouBidBillCfmEdit_9", "scm-sou-formplugin", new Object[0]), content));
                msgParams.put("toMob", "false");
                msgParams.put("hasBizDataId", "false");
                // The message links to the quote bill's form in the current client, built from the
                // client URL, the "quo_bidbill" form id and the quote bill pk.
                msgParams.put("contentUrl", RequestContext.get().getClientUrl() + "?formId=" + "quo_bidbill" + "&pkId=" + quoBidBillDO.getLong("id"));
                Set<Long> bizPartnerPkIds = new HashSet();
                bizPartnerPkIds.add(bizPartnerPkId);
                // Sends one message per qualifying entry. The recipient set holds only this
                // entry's partner, and the id list holds its enrollment id.
                SouSendMessageUtil.sendMessage(bizPartnerPkIds, ids, msgParams);
            }
        }
    }
}
