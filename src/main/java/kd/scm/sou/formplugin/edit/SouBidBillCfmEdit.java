/*
 * Runs the edit form of a bid confirmation bill (sou_bidbillcfm). It shows or hides the downstream
 * buttons according to the configured integrations and blocks toolbar items and operations that
 * the bid status does not allow. After an operation succeeds, it opens the matching follow-up
 * dialog: award approval, deposit return, termination, bid hall, conversion-rule picker or trace.
 * Each dialog reports back through closedCallBack, which reloads the bill, pushes ERP orders or
 * sends result notices, and then selects the status tab that matches bidstatus. Award approval
 * holds a mutex on the bill from audit() until the award dialog closes. For the ERP order path,
 * the grid selection is parked in the page cache while the rule picker is open.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.helper.platform.PlatFormEnvironmentHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.SouBidCfmBillUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouContactChangeUtil;
import kd.scm.sou.common.SouPermUtil;
import kd.scm.sou.common.SouSendMessageUtil;
import kd.scm.sou.common.helper.IPRepeatHelper;
import kd.scm.sou.service.SouBidBillToERPOrderService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Form plugin for the bid confirmation bill; the hook methods below are called by the form
 * framework, and several of them hand work to each other through callback ids and page-cache keys.
 */
@SdkDeprecated
public class SouBidBillCfmEdit extends SouCoreBillEditPlugin {

    /**
     * Operation keys that afterDoOperation compares against the operation that just finished;
     * BIDAUDIT is also the mutex operation name that audit() takes and closedCallBack releases.
     */
    private final static String BIDAUDIT = "bidaudit";
    private final static String RETURNCASH = "returncash";
    private final static String PUSH = "push";
    private final static String TERMINATE = "terminate";
    private static final String BIDHALL = "bidhall";
    /**
     * Callback id used both when the conversion-rule list is opened and when closedCallBack picks
     * up the chosen rule, so the two must stay equal.
     */
    private static final String ACTION_BOTPLIST = "botpList";
    private static final String MYTRACKUP = "mytrackup";

    /**
     * Empty override with no super call, so whatever the parent class does in this hook does not
     * run for this form.
     */
    @Override
    public void initialize() {
    }
    /**
     * Also empty and without a super call, so the parent's new-data handling is skipped here too.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
    }

    /**
     * Button visibility is reset from the integration config on every bind. The four EAS buttons
     * show or hide together, and baritemap follows the CQ config.
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        if (ApiConfigUtil.hasEASConfig()) {
            getView().setVisible(Boolean.TRUE, "bar_toorder");// 转采购订单
            getView().setVisible(Boolean.TRUE, "eas_push");
            getView().setVisible(Boolean.TRUE, "bar_supplier");// 转供应商
            getView().setVisible(Boolean.TRUE, "bar_tocontract");// 采购合同
        } else {
            getView().setVisible(Boolean.FALSE, "bar_toorder");// 转采购订单
            getView().setVisible(Boolean.FALSE, "bar_supplier");// 转供应商
            getView().setVisible(Boolean.FALSE, "eas_push");
            getView().setVisible(Boolean.FALSE, "bar_tocontract");
        }

        if (ApiConfigUtil.hasCQScmConfig()) {
            getView().setVisible(Boolean.TRUE, "baritemap");// 转采购合同、订单
        } else {
            getView().setVisible(Boolean.FALSE, "baritemap");// 转采购合同、订单
        }

        // This runs after the EAS block, so with both configs present bar_tocontract ends up
        // hidden.
        if (ApiConfigUtil.hasXKScmConfig()) {
            getView().setVisible(Boolean.FALSE, "bar_tocontract");// 采购合同
        }
        SouBidBillUtil.updateBidStatus();
    }

    /**
     * The lowercased status is the prefix of the status tab key: closedCallBack appends "tab", so
     * a status value "X" selects tab "xtab". A null bidstatus would throw NullPointerException
     * here.
     */
    @Override
    protected String getStatusTabVal() {
        DynamicObject inquiryObject = (DynamicObject) this.getModel().getDataEntity();
        return inquiryObject.getString("bidstatus").toLowerCase();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * Checks that must pass before the server operation runs. Cancelling here stops both the
     * operation and the follow-up in afterDoOperation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "push1":
            case "push2": {
                IDataModel model = getModel();
                Object billState = model.getValue("bidstatus");
                // Publishing the result notice (push1/push2) is only allowed in CONFIRMED or
                // EXECUTED status; any other value, including null, cancels it.
                if (!BidStatusEnum.CONFIRMED.getVal().equals(billState) && !BidStatusEnum.EXECUTED.getVal().equals(billState)) {
                    getView().showMessage(ResManager.loadKDString("项目状态不是“已定标/已执行”，不能发布结果公告。", "SouBidBillCfmEdit_17", "scm-sou-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            }
            case "bidaudit": {
                // hasValidate is blank on a normal click. confirmCallBack sets it to "true" when
                // it re-runs bidaudit, so the IP check is done once and skipped on the confirmed
                // retry.
                String hasValidate = (String) (((AbstractOperate) args.getSource()).getOption().getVariables().get("hasValidate"));
                if (StringUtils.isBlank(hasValidate)) {
                    DynamicObjectCollection quoteEntry = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity2");
                    // Looks for suppliers in the quote entry (entryentity2) that share an IP
                    // address, reading the supplier from quotesupplier_id and the address from
                    // ipaddress.
                    boolean hasRepeatIP = IPRepeatHelper.hasRepeatIP(quoteEntry, "quotesupplier_id", "ipaddress");
                    if (hasRepeatIP) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("iprepeatcallback", this);
                        getView().showConfirm(ResManager.loadKDString("存在IP重复的供应商，请确认是否继续？", "SouCompareAssistantBatchPlugin_29", "scm-sou-formplugin", new Object[0]),
                                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        // The current run is always cancelled. Only a Yes answer, routed to
                        // confirmCallBack under "iprepeatcallback", starts bidaudit again;
                        // answering No leaves the award untouched.
                        args.setCancel(true);
                    }
                }
            }
            default:
                break;
        }
    }

    /**
     * Toolbar checks run before the item's action. Each status check returns right after
     * cancelling, so at most one message is shown per click.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String bidStatus = dataEntity.getString("bidstatus");

        if (StringUtils.equals(itemKey, "bar_supplier")) {
            IFormView view = this.getView();
            String entityTypeId = view.getEntityId();
            String operateName = SouCommonUtil.getOperateName(entityTypeId, "tosupplier", "");
            // Generating supplier records requires CONFIRMED or EXECUTED. The name of the button's
            // operation (tosupplier) is looked up so the message names the actual action.
            if (!StringUtils.equals(bidStatus, BidStatusEnum.CONFIRMED.getVal()) &&
                    !StringUtils.equals(bidStatus, BidStatusEnum.EXECUTED.getVal())) {
                getView().showMessage(new LocaleString(MessageFormat.format(
                        ResManager.loadKDString("当前单据不是已定标/已执行状态，不能生成{0}。", "SouBidBillCfmEdit_4", "scm-sou-formplugin", new Object[0]), operateName)).toString());
                evt.setCancel(true);
                return;
            }
        }
        if (StringUtils.equals(itemKey, "bar_tocontract")) {
            if (!StringUtils.equals(bidStatus, BidStatusEnum.CONFIRMED.getVal()) &&
                    !StringUtils.equals(bidStatus, BidStatusEnum.EXECUTED.getVal())) {
                getView().showMessage(new LocaleString(
                        ResManager.loadKDString("当前单据不是已定标/已执行状态，不能生成采购合同。", "SouBidBillCfmEdit_16", "scm-sou-formplugin", new Object[0])).toString());
                evt.setCancel(true);
                return;
            }
        }

        // The potential-supplier check covers all four downstream buttons. It is reached only when
        // the status checks above did not already cancel and return.
        if ((StringUtils.equals(itemKey, "bar_toorder") || StringUtils.equals(itemKey, "bar_supplier") || StringUtils.equals(itemKey, "baritemap")
        		|| StringUtils.equals(itemKey, "bar_tocontract")) && hasQZGYS()) {
    		evt.setCancel(true);
    		getView().showErrorNotification(ResManager.loadKDString("中标供应商为潜在供应商，认证为正式供应商才能关联下游单据。", "SouBidBillCfmEdit_5", "scm-sou-formplugin", new Object[0]));
        } 

    }

    /**
     * Walks entryentity1 and returns true at the first row whose supplier has won (WINTHEBID) and
     * whose supplier status number is "QZGYS". Losing rows with that status do not count, and an
     * empty entry returns false.
     */
    public boolean hasQZGYS() {
        DynamicObjectCollection materialentryCol = getModel().getEntryEntity("entryentity1");
        for (DynamicObject materialDyn : materialentryCol) {
            boolean isHasQZGYS = SupBidStatusEnum.WINTHEBID.getVal().equals(materialDyn.getString("supentrystatus"))
                    && "QZGYS".equals(materialDyn.getString("entrysupplier.supplier_status.number"));
            if (isHasQZGYS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the bill from the database with the header and entryentity fields, then lets
     * verifyEASOrder decide. Its map carries "succed" ("true"/"false"), "botp", and
     * "title"/"message" for the failure dialog. "succed" must be present, or the equals call
     * throws.
     */
    protected void toOrder() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        QFilter prodfilter = new QFilter("id", "=", dataEntity.getPkValue());
        String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbillcfm", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbillcfm", "entryentity", false);
        DynamicObject[] prodArray = BusinessDataServiceHelper.load("sou_bidbillcfm", selectFields, new QFilter[]{prodfilter});
        Map<String,Object> resultMap  =  SouBidCfmBillUtil.verifyEASOrder(prodArray);
        if(resultMap.get("succed").equals("true")){
            Object botpNumber = resultMap.get("botp");
			// An empty botp value means no conversion rule has to be chosen, so the push starts at
			// once. doPushERPOrder turns "" into a null rule.
			if("".equals(botpNumber)){
				this.doPushERPOrder((String) botpNumber);
			}else{
                // 记下当前选中行，选择转换规则后恢复
                EntryGrid entryGrid = getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // The picker is modal and the grid selection can change while it is open.
                // closedCallBack reads this key to restore the rows before pushing.
                getView().getPageCache().put("sou_bidbillcfm_botp_select", SerializationUtils.toJsonString(selectRows));
				// In this branch "botp" holds the list of candidate rules, which is cast to a list
				// for the picker.
				openBotpListPage(CommonUtil.objs2str(new Object[]{dataEntity.getPkValue()}), (List<Object>) resultMap.get("botp"), "order");
			}
        }
        if(resultMap.get("succed").equals("false")){
            getView().showMessage(resultMap.get("title").toString(),resultMap.get("message").toString(), MessageTypes.Default);
        }
    }

    /**
     * Turns the selected grid rows into entry ids. On the XK Galaxy platform, with at least one
     * id, it pushes through SouBidBillToERPOrderService and hands the message to dealReturnResult.
     * Otherwise it uses SouBidCfmBillUtil.toOrder, which receives the bill, the entry name and the
     * view rather than the collected ids.
     */
    private void doPushERPOrder( String botpNumber){

        IFormView view = getView();
        BillModel model = (BillModel) getModel();
        DynamicObject obj = model.getDataEntity(true);
        EntryGrid entryGrid = getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();

        DynamicObjectCollection rows = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        Set<Long> entryIds = new HashSet<>(rows.size());

        for (int selectRow : selectRows) {
            // Stale row indexes are skipped. With 3 rows and selection {0, 2, 5}, only the ids of
            // rows 0 and 2 are collected.
            if(selectRow < rows.size()){
                entryIds.add(rows.get(selectRow).getLong("id"));
            }
        }

        if(!entryIds.isEmpty() && PlatFormEnvironmentHelper.isXKGalaxyPlatForm() ){
            SouBidBillToERPOrderService service = new SouBidBillToERPOrderService();
            // An empty rule number is passed as null, meaning no specific conversion rule.
            Map<String,Object> resultMap = service.pushERPOrder(new DynamicObject[] {obj},entryIds, (("".equals(botpNumber)) ? null : botpNumber));
            SouBidCfmBillUtil.dealReturnResult( (String)resultMap.get("message") ,new DynamicObject[] {obj},"entryentity",view,"F");
        } else {
            SouBidCfmBillUtil.toOrder(new DynamicObject[] {obj},"entryentity",(("".equals(botpNumber)) ? null : botpNumber),view);
        }
    }

    /**
     * Opens the modal rule list pur_botp_list with the rules, a source type of "request", the
     * target bill type and the bill pk string. On close, closedCallBack pushes only when the
     * returned map has a non-null "rule".
     */
    protected void openBotpListPage(String pkStr, List<Object> ruleList, String toBillType) {
        Map<String, Object> param = new HashMap<>();
        param.put("rules", ruleList);
        param.put("srctype", "request");
        param.put("tobilltype", toBillType);
        param.put("pkstr", pkStr);
        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param,
                new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal);
        getView().showForm(formParam);
    }

    /**
     * Checks run in order. A zero deposit is rejected first; then the status must be CONFIRMED,
     * EXECUTED or END. Only then does the deposit page open, with an empty currency; the bill
     * reloads when it closes.
     */
    private void retDeposit() {
        IDataModel model = getModel();
        IFormView view = getView();
        Object bidStatus = model.getValue("bidstatus");
        BigDecimal cashDeposit = CommonUtil.getBigDecimalPro(model.getValue("cashdeposit"));
        if (cashDeposit.compareTo(BigDecimal.ZERO) == 0) {
            view.showErrorNotification(new LocaleString(
                    ResManager.loadKDString("保证金为零，无须退保证金。", "SouBidBillCfmEdit_0", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }
        if (!bidStatus.toString().equals(BidStatusEnum.CONFIRMED.getVal()) && !bidStatus.equals(BidStatusEnum.EXECUTED.getVal()) && !bidStatus.equals(BidStatusEnum.END.getVal())) {
            view.showErrorNotification(new LocaleString(
                    ResManager.loadKDString("未定标或流标，无法退保证金。", "SouBidBillCfmEdit_1", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }

        openDealPage("sou_retdeposit", "retDepositActionId", "", ShowType.Modal);
    }

    /**
     * 定标审批
     */
    private void audit() {
        IDataModel model = getModel();
        IFormView view = getView();

        // Status and autoconfirm are read fresh from the database, not from the form, so a status
        // changed elsewhere since the form loaded is still caught.
        DynamicObject newinfo = QueryServiceHelper.queryOne("sou_bidbillcfm", "id,bidstatus,autoconfirm", new QFilter[]{new QFilter(
                "id", "=", model.getDataEntity().getPkValue())});
        String bidstatus = newinfo.getString("bidstatus");
        boolean autoconfirm = newinfo.getBoolean("autoconfirm");
        if (!BidStatusEnum.EVALUATING.getVal().equals(bidstatus)) {
            view.showErrorNotification(new LocaleString(
                    ResManager.loadKDString("不是评标中，无法定标。", "SouBidBillCfmEdit_2", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }
        if (autoconfirm) {
            view.showErrorNotification(new LocaleString(
                    ResManager.loadKDString("自动定标的项目不允许手动定标审批。", "SouBidBillCfmEdit_13", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }
        // The bill's currency must be set, or getPkValue is called on null. Its pk is passed to
        // the award dialog as "curr".
        Object curr = model.getDataEntity(true).getDynamicObject("curr").getPkValue();
        String quotemode = model.getDataEntity(true).getString("quotemode");
        // The lock is taken only after both checks pass, so the early returns above leave nothing
        // to release. A failed require means another session holds the award lock for this bill.
        // The lock is released in closedCallBack under bidAuditActionId.
        if (!MutexHelper.require(model.getDataEntityType().getName(), String.valueOf(model.getDataEntity().getPkValue()), BIDAUDIT,
                new StringBuilder(1))) {
            view.showErrorNotification(ResManager.loadKDString("该单据正在被其他用户定标，请稍后再试。", "SouBidBillCfmList_15", "scm-sou-formplugin", new Object[0]));
            return;
        }
        // Quote mode "1" opens the whole-bill award page. Every other value, including null, opens
        // the per-entry award page.
        if (StringUtils.equals(quotemode, "1")) {
            openDealPage("sou_bidconfirm", "bidAuditActionId", curr, ShowType.Modal);
        } else {
            openDealPage("sou_bidconfirmbyentry", "bidAuditActionId", curr, ShowType.Modal);
        }
    }

    /**
     * Opens the exception page unless the bid has already ended. For an ended bid the click does
     * nothing and shows no message.
     */
    private void terminate() {
        Object bidstatus = getModel().getValue("bidstatus");
        if (!bidstatus.toString().equals(BidStatusEnum.END.getVal())) {
            openDealPage("sou_exception", "bidTerminateAtionId", "", ShowType.Modal);
        }
    }

    /**
     * 打开异常/定标处理等页面
     */
    private void openDealPage(String pageKey, String actionId, Object obj, ShowType type) {
        // Every deal page gets the bill pk as bidBillId and the given value as curr. The actionId
        // becomes the close callback id that closedCallBack switches on.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("bidBillId", getModel().getDataEntity().getPkValue());
        paramMap.put("curr", obj);
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId), type));
    }

    /**
     * Follow-up dialogs open only when the server operation returned a result that succeeded. A
     * null result or a failed result, such as bidaudit cancelled by the IP check, opens nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case BIDAUDIT:
                    audit();
                    break;
                case RETURNCASH:
                    retDeposit();
                    break;
                case BIDHALL:
                    SouBidBillUtil.openBidHall("sou_bidbillcfm", this.getView(), getModel().getDataEntity(), new CloseCallBack(this, "bidHallAtionId"));
                    break;
                case TERMINATE:
                    terminate();
                    break;
                case "toeasorder":
                    toOrder();
                    break;
                case "mytrackup":
                    this.trackUp();
                    break;
                case "comparedetail":
                    // The id is passed as a string under billId to the modal compare-detail page,
                    // with no close callback.
                    Map<String, Object> paramMap = new HashMap<>(1);
                    paramMap.put("billId", getModel().getDataEntity().getString("id"));
                    OpenFormUtil.openDynamicPage(this.getView(), "sou_bidbill_comparedetail", ShowType.Modal, paramMap, null);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Only the supplier contact field is handled. The value is re-read from the model, and
     * ContactChange runs only when it is a DynamicObject, so clearing the contact changes nothing
     * else.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel dataModel = getModel();
        Object value = dataModel.getValue(name);
        switch (name) {
            case "supcontacter":
                if(value instanceof DynamicObject){
                    SouContactChangeUtil.ContactChange(dataModel,(DynamicObject)value);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes dialog results by callback id. Every path that reaches the end re-selects the status
     * tab and clears the changed flag; the early returns in the rule-list branch skip both.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IFormView view = getView();
        BillModel model = (BillModel) getModel();
        switch (actionId) {
            case "bidAuditActionId": {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    Map<String, Object> result = (Map<String, Object>) returnData;
                    String isConfirmed = String.valueOf(result.get("isConfirmed"));
                    if ("true".equals(isConfirmed)) {
                        // The reload comes before beforeSendMessage, because that method reads
                        // each supplier's won/lost status from the model and needs the result the
                        // award dialog just saved.
                        model.load(model.getPKValue());
                        view.updateView();
                        this.beforeSendMessage();
                        OperateOption option = OperateOption.create();
                        // isStrict "false" is set on the single option object that is passed to
                        // both message operations.
                        option.setVariableValue("isStrict", "false");
                        OperationServiceHelper.executeOperate("sendmsgtowin", "sou_bidbillcfm", new DynamicObject[] {model.getDataEntity() }, option);
                        OperationServiceHelper.executeOperate("sendmsgtofail", "sou_bidbillcfm", new DynamicObject[] {model.getDataEntity() }, option);

                    }
                }
                // Runs whether the award was confirmed, declined or closed without data, so the
                // lock taken in audit() is given back on every close of the award dialog.
                MutexHelper.release(model.getDataEntityType().getName(), BIDAUDIT, String.valueOf(model.getPKValue()));
                break;
            }
            case "bidHallAtionId":
            case "bidTerminateAtionId":
            case "retDepositActionId":
                // These dialogs change the bill on the server, so the model is reloaded and the
                // view redrawn to show the new state.
                model.load(model.getPKValue());
                view.updateView();
                break;
            case ACTION_BOTPLIST: {
                Object botpListData = closedCallBackEvent.getReturnData();
                // Returning here also skips the tab refresh and setDataChanged at the end, and
                // leaves the cached selection in place.
                if (botpListData == null) {
                    return;
                }
                Map<String, Object> result = (Map<String, Object>) botpListData;
                Object ruleNumber = result.get("rule");
                if (ruleNumber == null) {
                    return;
                }

                String entryids = getView().getPageCache().get("sou_bidbillcfm_botp_select");
                if( entryids != null){
                    List<Integer> entryIdsList = SerializationUtils.fromJsonStringToList(entryids, Integer.class);
                    if(! entryIdsList.isEmpty()) {
                        EntryGrid entryGrid = getControl("entryentity");
                        // Restores the rows saved by toOrder before the push reads the selection.
                        // A cached "[1,3]" re-selects rows 1 and 3 and focuses row 1.
                        int[] selectRows = entryIdsList.stream().mapToInt(Integer::intValue).toArray();
                        int firstRow = entryIdsList.get(0).intValue();
                        entryGrid.selectRows(selectRows, firstRow);
                    }
                }
                this.doPushERPOrder((String)ruleNumber);
                // The saved selection is removed only after a push, so the next toOrder starts
                // with a fresh snapshot.
                getView().getPageCache().remove("sou_bidbillcfm_botp_select");
                break;
            }
            default:
                break;
        }
        // 根据状态刷新单据状态
        BillFormUtil.activeTab(getView(), "status_tabap", getStatusTabVal() + "tab");
        // Marks the model unchanged so that reloads and pushes made from a callback do not count
        // as user edits.
        model.setDataChanged(false);
    }
    /**
     * 获取选中数据
     */
    protected DynamicObject[] getSelectData(Object[] ids) {
        // With null ids the current bill's pk is used, so a form with pk 100 loads with filter id
        // in [100]. The ids go through CommonUtil.getLongList, and the header and entryentity
        // fields are loaded with an "in" filter keyed by id.
        List<Object> idList = new ArrayList<>();
        if (ids != null) {
            Collections.addAll(idList, ids);
        } else {
            idList.add(getModel().getDataEntity().getPkValue());
        }
        List<Long> idLists = CommonUtil.getLongList(idList);
        String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbillcfm", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbillcfm", "entryentity", false);
        Map<String, Map<String, Object>> filterMap = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in", idLists);
        filterMap.put("id", idMap);
        return ORMUtil.load("sou_bidbillcfm", selectFields, filterMap);
    }
    /**
     * 单据溯源
     */
    private void trackUp() {
        // Assumes the pk is a Long; the cast fails for any other pk type.
        Long pkId = (Long) getModel().getDataEntity().getPkValue();
        List<String> errMsgList = new ArrayList<>();
        List<String> noPermBill = new ArrayList<>();
        // Each target type the user cannot view is recorded twice: in noPermBill, which filters
        // the trace result, and in errMsgList, which builds the message.
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_bidbillcfm", "sou_bidbill")) {
            noPermBill.add("sou_bidbill");
            errMsgList.add(ResManager.loadKDString("您没有“竞价发布”的“查询”权限。", "SouBidBillCfmEdit_11", "scm-sou-formplugin", new Object[0]));
        }
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_bidbillcfm", "sou_notice")) {
            noPermBill.add("sou_notice");
            errMsgList.add(ResManager.loadKDString("没有“公告管理”的“查询”权限。", "SouBidBillCfmEdit_12", "scm-sou-formplugin", new Object[0]));
        }
        String errMsg = String.join("，", errMsgList);
        Map<String, HashSet<Long>> result = this.getTrackUpBill(pkId);
        // Drops result entries the user may not view. If both checks fail, the map becomes empty,
        // so only the joined error is shown. If only the notice check fails, the tracker still
        // opens with the bill and carries the message as permMsg.
        result.entrySet().removeIf(entry -> noPermBill.contains(entry.getKey()));
        if (!noPermBill.isEmpty() && result.isEmpty()) {
            getView().showErrorNotification(errMsg);
            return;
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("param", result);
        if (!errMsgList.isEmpty()) {
            customParams.put("permMsg", errMsg);
        }
        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null,
                ShowType.MainNewTabPage);
        getView().showForm(formParam);
    }

    /**
     * 单据溯源
     */
    private Map<String, HashSet<Long>> getTrackUpBill(Long pk) {
        // The current bill is placed under the "sou_bidbill" key. Only "sou_notice" is taken from
        // the tracker's targets, and it is added only when the tracker returns a non-null set for
        // it.
        Map<String, HashSet<Long>> resultMap = new HashMap<>();
        HashSet<Long> bidBillSet = new HashSet<>();
        bidBillSet.add(pk);
        resultMap.put("sou_bidbill", bidBillSet);
        Map<String, HashSet<Long>> noticeResult = BFTrackerServiceHelper.findTargetBills("sou_bidbill", new Long[] {pk});
        if (noticeResult != null && !noticeResult.isEmpty() && noticeResult.get("sou_notice") != null) {
            resultMap.put("sou_notice", noticeResult.get("sou_notice"));
        }
        return resultMap;
    }

    /**
     * 向中标/未中标供应商发送竞价结果通知
     */
    private void beforeSendMessage() {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String billno = dataEntity.getString("billno");
        DynamicObjectCollection entryentity = (DynamicObjectCollection) dataEntity.get("entryentity1");

        for (DynamicObject supplierDO : entryentity) {
            DynamicObject entrysupplier = supplierDO.getDynamicObject("entrysupplier");
            // The enrollment id is the message recipient, alongside the supplier's business
            // partner id collected below.
            long supenroll = supplierDO.getLong("supenroll.id");
            if (entrysupplier != null) {
                long bizPartnerPkId = entrysupplier.getLong("bizpartner_id");
                // 消息接收
                List<Long> ids = new ArrayList<>();
                ids.add(supenroll);
                // The query by this bill's number runs once per supplier row. Without a matching
                // quo_bidbill, the row produces no message.
                DynamicObject quoBidBillDO = QueryServiceHelper.queryOne("quo_bidbill", "id,billno,name", new QFilter[] {
                        new QFilter("billno", "=", billno) });
                String adoptStr;
                // Status "F" is reported as won and "G" as lost. Rows with any other status are
                // skipped before any message is built.
                if ("F".equals(supplierDO.getString("supentrystatus"))) {
                    adoptStr = ResManager.loadKDString("已中标", "SouBidBillCfmEdit_14", "scm-sou-formplugin", new Object[0]);
                } else if ("G".equals(supplierDO.getString("supentrystatus"))) {
                    adoptStr = ResManager.loadKDString("未中标", "SouBidBillCfmEdit_15", "scm-sou-formplugin", new Object[0]);
                } else {
                    continue;
                }
                if (quoBidBillDO != null) {
                    String content = MessageFormat.format(
                            ResManager.loadKDString("竞价查询单（项目名称：{0}，项目编号：{1}）的结果状态为{2}，请您查阅。", "SouBidBillCfmEdit_7", "scm-sou-formplugin",
                                    new Object[0]),
                            quoBidBillDO.getString("name"), quoBidBillDO.getString("billno"), adoptStr);
                    // 消息参数设置
                    Map<String, String> msgParams = new HashMap<>();
                    DynamicObject person = dataEntity.getDynamicObject("person");
                    // The bill's person is the sender when set; otherwise the creator is used, and
                    // the creator must then be non-null.
                    if (person != null) {
                        msgParams.put("senderId", String.valueOf(person.getPkValue()));
                        msgParams.put("senderName", person.getString("name"));
                    } else {
                        DynamicObject creator = dataEntity.getDynamicObject("creator");
                        msgParams.put("senderId", String.valueOf(creator.getPkValue()));
                        msgParams.put("senderName", creator.getString("name"));
                    }
                    msgParams.put("title", ResManager.loadKDString("竞价结果通知", "SouBidBillCfmEdit_6", "scm-sou-formplugin", new Object[0]));
                    msgParams.put("content", content);
                    msgParams.put("failMsgTitle", ResManager.loadKDString("竞价结果通知发送失败，请通知业务部门跟进。", "SouBidBillCfmEdit_10", "scm-sou-formplugin", new Object[0]));
                    // The failure message repeats the full notice text inside the failure-content
                    // template.
                    msgParams.put("failMsgContent", String.format(ResManager.loadKDString("以下为发送失败信息：%1$s", "SouBidBillCfmEdit_9", "scm-sou-formplugin", new Object[0]), content));
                    String clientUrl = RequestContext.get().getClientUrl();
                    // The link opens the matching quo_bidbill by its id under the current client
                    // URL.
                    msgParams.put("contentUrl", clientUrl + "?formId=" + "quo_bidbill" + "&pkId=" + quoBidBillDO.getLong("id"));
                    msgParams.put("toMob", "false");
                    msgParams.put("hasBizDataId", "false");
                    Set<Long> bizPartnerPkIds = new HashSet<>();
                    bizPartnerPkIds.add(bizPartnerPkId);
                    // Each supplier row sends its own message, with one business partner and one
                    // enrollment id.
                    SouSendMessageUtil.sendMessage(bizPartnerPkIds, ids, msgParams);
                }
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Acts only on a Yes answer to the IP-duplicate prompt. Re-invoking bidaudit with
        // hasValidate "true" makes beforeDoOperation skip the IP check, so the prompt does not
        // loop.
        if (StringUtils.equals("iprepeatcallback", messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            option.setVariableValue("hasValidate", "true");
            this.getView().invokeOperation("bidaudit", option);
        }
    }
}
