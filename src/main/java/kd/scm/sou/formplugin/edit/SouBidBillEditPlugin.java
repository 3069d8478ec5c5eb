/*
 * Runs the edit form of a bid release bill (sou_bidbill). It narrows lookup lists, keeps entry
 * quantities, base quantities, tax type and totals in step as fields change, and turns toolbar
 * operations into follow-up dialogs and pages. The form lifecycle hooks set defaults, the exchange
 * rate, the status tab and column visibility in a fixed order. A successful operation reaches
 * afterDoOperation, which opens a child page (qualification review, deposit collection or return,
 * bid hall, bid tool, tracker) with a CloseCallBack action id. When a child page closes,
 * closedCallBack reloads the bill from storage and refreshes the fields that page may have
 * changed. The page cache carries state between events: the copy-done flag, and the flag plus old
 * value used to roll back a tax type change.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.ParamConfigNoCacheUtil;
import kd.scm.common.util.cal.CalImpl;
import kd.scm.common.util.cal.CalImportImpl;
import kd.scm.common.util.cal.ICal;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouContactChangeUtil;
import kd.scm.sou.common.SouPermUtil;

/**
 * 竞价发布——编辑
 */
public class SouBidBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Operation keys. afterDoOperation switches on them to pick the follow-up after a successful
     * operation, and beforeDoOperation also guards bidhall.
     */
    private static final String BIDHALL           = "bidhall";
    private static final String SUPAUDIT          = "supaudit";
    private static final String BIDCASH           = "bidcash";
    private static final String RETURNCASH        = "returncash";

    private static final String BIDSTART          = "bidstart";
    private static final String TERMINATE         = "terminate";

    private static final String COPY              = "copy";
    /**
     * Callback ids handed to CloseCallBack. closedCallBack switches on them to choose which fields
     * to refresh once the child page closes, and confirmCallBack also checks QUALIFYACTIONID.
     */
    private static final String BIDHALLACTIONID    = "bidHallActionId";
    private static final String QUALIFYACTIONID    = "qualifyActionId";
    private static final String RECDEPOSITACTIONID = "recdepositActionId";
    private static final String KEY_CHANGETAXTAPE = "key_changetaxtape";
    private static final String MYTRACKDOWN       = "mytrackdown";
    private static final String BIDALERTDATE        = "bidalertdate";

    private static final String SOUBIDBILLCFMPARAM        = "soubidbillcfmparam";

    /**
     * One static calculator shared by every instance of this plugin. propertyChanged passes each
     * change to proChanged, and afterDoOperation recomputes the quantity sum after rows are
     * inserted or deleted.
     */
    private static ICal cal = new CalImpl();

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each lookup control registers this plugin as its F7 listener so that beforeF7Select can
        // narrow its list. A lookup that is not registered here never reaches that method.
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit supplier = this.getControl("entrysupplier");
        supplier.addBeforeF7SelectListener(this);
        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(this);
        BasedataEdit unit = this.getControl("unit");
        unit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The switch on the field key adds filters or options to the list parameter before the
        // lookup opens. Supplier and material delegate to the group-standard helpers, and any
        // other key is left untouched.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (name) {
            case "org":
                // Offers only the orgs for which the user holds purchase view permission on this
                // bill's entity type.
                List<Long> permissionOrgs = OrgUtil.getAllPurViewPermissionOrgs(this.getModel().getDataEntityType().getName());
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", permissionOrgs));
                break;
            case "entrysupplier":
                GroupStandardUtil.getSupplierGroupStandard(showParameter);
                break;
            case "material":
                GroupStandardUtil.getMaterialGroupStandard(showParameter, "sou");
                break;
            case "unit":
                // The unit lookup is single-select and uses the material on the edited row. With
                // no material on that row the method returns and the list stays unfiltered.
                int rowIdx = beforeF7SelectEvent.getRow();
                showParameter.setMultiSelect(false);
                DynamicObject material = (DynamicObject) getModel().getValue("material", rowIdx);
                if(material == null){
                    return;
                }
                // ids starts with the material's base unit. It then gains both ends of every
                // conversion rule in which the base unit is the source or target, then every unit
                // from the material's multi-unit setup. Example: base unit 10, rule 10→20 and
                // multi unit 30 give ids [10, 10, 20, 30]. Duplicates do no harm to the "in"
                // filter.
                List<Object> ids = new ArrayList<>();
                ids.add(material.getLong("baseunit_id"));
                QFilter qFilter = new QFilter("srcmuid","in", ids);
                qFilter.or("desmuid", "in", ids);
                QFilter[] filters1 = {qFilter};
                Map<Object, DynamicObject> result =
                    BusinessDataServiceHelper.loadFromCache("bd_measureunitconv",
                        "srcmuid,desmuid,numerator, denominator, converttype", filters1);
                result.forEach((key,info)->{
                    ids.add(info.getLong("srcmuid_id"));
                    ids.add(info.getLong("desmuid_id"));
                });
                QFilter[] filters = {
                    new QFilter("materialid","=",material.getPkValue())
                };
                String selectFields = "id,measureunitid.id";
                Map<Object, DynamicObject> multimeasureunits =
                    BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit", selectFields, filters);
                multimeasureunits.forEach((key,info)-> ids.add(info.getLong("measureunitid.id")));
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Binding writes values into the model, so the changed flag is cleared here to keep the
        // form from reporting unsaved edits that the user never made.
        this.getModel().setDataChanged(false);
        resetStatus();

        resetTaxType();
        // The iscopy parameter runs initializeData only once per page. The "copydone" page-cache
        // entry stops later rebinds of the same page from wiping data the user entered after the
        // copy.
        Boolean iscopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        String copyDone = this.getPageCache().get("copydone");
        if (null == copyDone && null != iscopy && iscopy) {
            this.initializeData();
            this.getPageCache().put("copydone", "1");
        }
        setParamVisible();
    }

    /**
     * Shows the supplier win-status column only when a pur_updateparamconfig record has key
     * souBidBillCfmParam and value Y. The database is queried on every bind.
     */
    private void setParamVisible() {
        QFilter qFilter = new QFilter("paramkey", "=", "souBidBillCfmParam");
        qFilter.and(new QFilter("paramvalue", "=", "Y"));
        boolean isExistSaveChgBill = QueryServiceHelper.exists("pur_updateparamconfig", qFilter.toArray());
        if (isExistSaveChgBill) {
            this.getView().setVisible(true, new String[]{"supentrywinstatus"});
        } else {
            this.getView().setVisible(false, new String[]{"supentrywinstatus"});
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Clears the changed flag first, so that the exchange-rate and rate-date values written
        // below are not taken as user edits.
        getModel().setDataChanged(false);
        SouBidBillUtil.updateBidStatus();
        setExRateAndDate();
        setFieldEnable();
    }

    /**
     * Locks org and tax type when the first material row has a non-empty prbillid, and unlocks
     * them otherwise. Only row 0 is checked, and an empty entry leaves the current enablement
     * unchanged.
     */
    private void setFieldEnable() {
        DynamicObjectCollection materialentry = this.getModel().getEntryEntity("materialentry");
        if (materialentry != null && materialentry.size() != 0) {
            DynamicObject entry = materialentry.get(0);
            String prbillid = entry.getString("prbillid");
            if (!prbillid.isEmpty()) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"org"});
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"taxtype"});
            } else {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"org"});
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"taxtype"});
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventobject) {
        getModel().setDataChanged(false);
        SouCommonUtil.setDefaultOperator(this.getView());
        // A new bill takes the soubidbillcfmparam flag from the parameter setting. This flag later
        // chooses between the two tracking paths in trackDown and getTrackDownBill.
        Boolean souBidBillCfmParam =ParamConfigNoCacheUtil.getCacheBooleanParamConfig("souBidBillCfmParam");
        if (souBidBillCfmParam) {
            getModel().setValue("soubidbillcfmparam", Boolean.valueOf(true));
        }
    }

    /**
     * Fills exchtype from the org's exchange-rate table only when an org is set and exchtype is
     * empty. If the helper returns null, the method returns before ratedate is set. Otherwise
     * ratedate becomes the creation time, or the current server time on an unsaved bill.
     */
    private void setExRateAndDate() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            long bizOrg = org.getLong("id");
            DynamicObject exchtype = (DynamicObject) this.getModel().getValue("exchtype");
            if (null == exchtype) {
                Map<String, Long> map = ExchrateUtil.getCurrencyAndExRateTable(bizOrg);
                if (map == null) {
                    return;
                }
                this.getModel().setValue("exchtype", map.get("exchangeRateTableID"));
            }
        }
        Date createTime = (Date) this.getModel().getValue("createtime");
        if (createTime == null) {
            createTime = TimeServiceHelper.now();
        }
        this.getModel().setValue("ratedate", createTime);
    }

    private void resetTaxType() {
        // Replaces the tax type combo items each time data is bound, so the options follow the
        // current configuration rather than the static form design.
        ComboEdit taxtypeControl = (ComboEdit) this.getView().getControl("taxtype");
        List<ComboItem> comboItems = getTaxTypeComboItems();
        taxtypeControl.setComboItems(comboItems);
    }

    /**
     * Two tax types are always offered, tax-exclusive before tax-inclusive. The third,
     * tax-in-price type is added only when an EAS configuration exists. List order is display
     * order.
     */
    private List<ComboItem> getTaxTypeComboItems() {
        List<ComboItem> comboItems = new ArrayList<>();
        ComboItem taxsExpriceIntax = createComboItem(TaxTypeEnum.TAXSEXPRICE_INTAX);
        ComboItem taxsExpriceExtax = createComboItem(TaxTypeEnum.TAXSEXPRICE_EXTAX);
        comboItems.add(taxsExpriceIntax);
        comboItems.add(taxsExpriceExtax);
        if (ApiConfigUtil.hasEASConfig()) {
            ComboItem taxsInpriceIntax = createComboItem(TaxTypeEnum.TAXSINPRICE_INTAX);
            comboItems.add(taxsInpriceIntax);
        }
        return comboItems;
    }

    private ComboItem createComboItem(TaxTypeEnum commondimension) {
        return new ComboItem(new LocaleString(commondimension.getName()), commondimension.getVal());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operate = source.getOperateKey();
        // Save fills creator and creation time only when they are empty, so re-saving keeps the
        // original values.
        if ("save".equals(operate)) {
            if (null == getModel().getValue("creator")) {
                getModel().setValue("creator_id", RequestContext.get().getUserId());
            }
            if (null == this.getModel().getValue("createtime")) {
                getModel().setValue("createtime", new Date());
            }
        } else if (BIDHALL.equals(operate)) {
            // The status is read from storage, not from the form, so unsaved edits cannot unlock
            // the bid hall. The operation is cancelled unless the stored bill is audited. When no
            // stored row is found, query is null and the operation goes ahead.
            long pkId = (long) this.getModel().getValue("id");
            DynamicObject query =
                QueryServiceHelper.queryOne("sou_bidbill", "id,billstatus", new QFilter[] { new QFilter("id", "=", pkId) });
            if (query != null && !BillStatusEnum.AUDIT.getVal().equals(query.getString("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("审核状态的竞价发布单才能进入竞价大厅。",
                    "SouBidBillEditPlugin_23", "scm-sou-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Copy resets the copied result data whether or not the operation succeeded. It runs again
        // inside the success switch below.
        if (COPY.equals(operateKey)) {
            this.initializeData();
        }
        if(afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case BIDSTART:
                case "audit":
                    // The status tab key is the lowercase bid status plus "tab". Example: status
                    // "C" activates "ctab". Unaudit returns to the plain "tab".
                    BillFormUtil.activeTab(getView(), "status_tabap", getStatusTabVal() + "tab");
                    break;
                case "unaudit":
                    BillFormUtil.activeTab(getView(), "status_tabap", "tab");
                    break;
                case BIDALERTDATE:
                    bidAlertDate();
                    break;
                case SUPAUDIT:
                    supAudit();
                    break;
                case BIDCASH:
                    recDeposit();
                    break;
                case BIDHALL:
                    // The model is reloaded before opening so that the bid hall gets the stored
                    // entity and status. Its close is handled under BIDHALLACTIONID in
                    // closedCallBack.
                    refreshModelAndView();
                    SouBidBillUtil.openBidHall("sou_bidbill", getView(), getModel().getDataEntity(), new CloseCallBack(this,
                        BIDHALLACTIONID));
                    break;
                case MYTRACKDOWN:
                    trackDown();
                    break;
                case COPY:
                    initializeData();
                    break;
                case TERMINATE:
                    terminate();
                    break;
                case "save":
                    // After save, the model cache is updated and the other-info panel is redrawn
                    // so that server-filled values appear.
                    getModel().updateCache();
                    getView().updateView("fs_otherinfo");
                    break;
                case RETURNCASH:
                    retDeposit();
                    break;
                case "dowin":
                    openBidtool();
                    break;
                case "winresult":
                    openBidBill();
                    break;
                default:
                    break;
            }
        }
        // Runs whatever the operation result is. Inserting or deleting entry rows changes the
        // material quantity total, which the shared calculator recomputes.
        switch (operateKey) {
            case "deleteentry":
            case "insertentry":
                cal.calSumQty(getModel(), "materialentry");
                break;
            default:
                break;
        }
    }


    /**
     * Checks run in order. A zero deposit is rejected first. Then the bid status must be
     * confirmed, executed or ended. Only then does the return-deposit dialog open.
     */
    private void retDeposit() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object bidStatus = model.getValue("bidstatus");
        BigDecimal cashDeposit = CommonUtil.getBigDecimalPro(model.getValue("cashdeposit"));
        if (cashDeposit.compareTo(BigDecimal.ZERO) == 0) {
            view.showErrorNotification(new LocaleString(ResManager.loadKDString("保证金为零，无须退保证金。",
                    "SouBidBillCfmEdit_0", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }
        if (!bidStatus.toString().equals(BidStatusEnum.CONFIRMED.getVal())
                && !bidStatus.equals(BidStatusEnum.EXECUTED.getVal())
                && !bidStatus.equals(BidStatusEnum.END.getVal())) {
            view.showErrorNotification(new LocaleString(ResManager.loadKDString("未定标或流标，无法退保证金。",
                    "SouBidBillCfmEdit_1", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }
        // closedCallBack has no case for retDepositActionId, so closing this dialog triggers only
        // the shared reload, refresh and tab activation.
        openDealPage("sou_retdeposit", "retDepositActionId", "", ShowType.Modal);
    }

    /**
     * Looks up award bills whose sourcebillid is this bill and opens the first one found, in edit
     * mode in a new main tab. With none found, an error is shown.
     */
    private void openBidBill() {
        //查询竞价定标单
        long id = this.getModel().getDataEntity(true).getLong("id");
        QFilter qFilter = new QFilter("sourcebillid", "=", id);
        DynamicObjectCollection souBidawards =
            QueryServiceHelper.query("sou_bidaward", "id", qFilter.toArray());
        if (souBidawards.size() > 0) {
            this.getView().showForm(BillFormUtil
                    .assembleShowBillFormParam("sou_bidaward", ShowType.MainNewTabPage,
                            OperationStatus.EDIT, souBidawards.get(0).getLong("id"), new HashMap<>(), null));
        } else {
            String msg = ResManager.loadKDString("竞价定标单不存在。",
                "SouBidBillEditPlugin_25", "scm-sou-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
        }
    }


    /**
     * Branches on the first award bill for this bill. Status "A" opens the bid tool after a lock
     * check. "B" asks whether to open the submitted award, and a Yes is handled by "submitBidBill"
     * in confirmCallBack. Any other status shows a tip with the award number. With no award, the
     * lock-check path is used.
     */
    private void openBidtool() {
        Map<String, Object> paramMap = new HashMap<>(1);
        long id = this.getModel().getDataEntity(true).getLong("id");
        QFilter qFilter = new QFilter("sourcebillid", "=", id);
        DynamicObjectCollection souBidawards =
            QueryServiceHelper.query("sou_bidaward", "billno,billstatus,id", qFilter.toArray());
        if (souBidawards.size() > 0) {
            String billstatus = souBidawards.get(0).getString("billstatus");
            String billno = souBidawards.get(0).getString("billno");
            if ("A".equals(billstatus)) {
                Map<String, String> lockInfo = getLockInfo("sou_bidbill", "dowin", String.valueOf(id));
                // A non-null lock info result shows the "being operated" tip. Otherwise the
                // "dowin" mutex for this bill is taken and the tool page opens with the bill id as
                // "bidbillid".
                if (lockInfo != null) {
                    String msg = ResManager.loadKDString("该竞价发布单的定标助手正在被操作。",
                        "SouBidBillEditPlugin_26", "scm-sou-formplugin", new Object[0]);
                    this.getView().showTipNotification(msg);
                } else {
                    MutexHelper.require("sou_bidbill", id, "dowin", true, new StringBuilder(16));
                    paramMap.put("bidbillid", id);
                    OpenFormUtil.openDynamicPage(this.getView(),"sou_bidtool", ShowType.MainNewTabPage, paramMap, null);
                }
            } else if ("B".equals(billstatus)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submitBidBill", this);
                String msg = ResManager.loadKDString("该竞价单的定标单{0}已提交，是否打开？", "SouBidToolPlugin_2",
                    "scm-sou-formplugin", new Object[]{billno});
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                String msg = ResManager.loadKDString("该竞价单的定标单{0}已审核。", "SouBidToolPlugin_4",
                    "scm-sou-formplugin", new Object[]{billno});
                this.getView().showTipNotification(msg);
            }
        } else {
            // With no award bill yet, the same lock check and the same mutex-then-open path as
            // status "A" are used.
            Map<String, String> lockInfo = getLockInfo("sou_bidbill", "dowin", String.valueOf(id));
            if (lockInfo != null) {
                String msg = ResManager.loadKDString("该竞价发布单的定标助手正在被操作。",
                    "SouBidBillEditPlugin_26", "scm-sou-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
            } else {
                MutexHelper.require("sou_bidbill", id, "dowin", true, new StringBuilder(16));
                paramMap.put("bidbillid", id);
                OpenFormUtil.openDynamicPage(this.getView(),"sou_bidtool", ShowType.MainNewTabPage, paramMap, null);
            }
        }

    }

    /**
     * Returns an empty map when any argument is blank or when the mutex lookup throws. Otherwise
     * it returns the lock info of the object in the mutex group derived from entity and operation
     * key. billId must not be null, because toString is called on it first. The finally block
     * closes the DataMutex on every path. When the lookup has already thrown, a close failure is
     * attached as a suppressed exception instead of replacing it.
     */
    public static Map<String, String> getLockInfo(String entityKey, String operationKey, Object billId) {
        String objId = billId.toString();
        if (!StringUtils.isNotBlank(entityKey) || !StringUtils.isNotBlank(objId) || !StringUtils.isNotBlank(operationKey)) {
            return Collections.emptyMap();
        } else {
            String groupId = MutexHelper.getMutexGroupId(entityKey, operationKey);

            try {
                DataMutex dataMutex = DataMutex.create();
                Throwable primaryException = null;

                Map<String, String> lockInfo;
                try {
                    lockInfo = dataMutex.getLockInfo(objId, groupId, entityKey);
                } catch (Throwable t) {
                    primaryException = t;
                    throw t;
                } finally {
                    if (dataMutex != null) {
                        if (primaryException != null) {
                            try {
                                dataMutex.close();
                            } catch (Throwable closeException) {
                                primaryException.addSuppressed(closeException);
                            }
                        } else {
                            dataMutex.close();
                        }
                    }

                }

                return lockInfo;
            } catch (Exception e) {
                return Collections.emptyMap();
            }
        }
    }

    /**
     * Opens the exception handling dialog for every bid status except ended. Its callback id has
     * no case in closedCallBack, so only the shared refresh runs.
     */
    private void terminate() {
        Object bidStatus = this.getModel().getValue("bidstatus");
        if (!bidStatus.toString().equals(BidStatusEnum.END.getVal())) {
            openDealPage("sou_exception", "bidTerminateAtionId", "", ShowType.Modal);
        }
    }

    /**
     * This variant also passes "curr" and lets the caller choose the show type. The two-argument
     * variant below always opens a modal dialog without "curr".
     */
    private void openDealPage(String pageKey, String actionId, Object obj, ShowType type) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("bidBillId", this.getModel().getDataEntity().getPkValue());
        paramMap.put("curr", obj);
        this.getView()
            .showForm(
                BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId), type));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opKey = evt.getOperationKey();
        switch (opKey) {
            case "submit":
                // Before submit, the model cache and the other-info panel are refreshed, the same
                // as after save.
                getModel().updateCache();
                getView().updateView("fs_otherinfo");
                break;
            default:
                break;
        }
    }

    protected void bidAlertDate(){
        // The reminder dialog returns under the callback id "bidAlertDate". closedCallBack handles
        // that id only through its shared reload and refresh.
        SouBidBillUtil.bidAlertDate(getView(),this.getModel().getDataEntity(),new CloseCallBack(this,
            "bidAlertDate"));
    }

    /**
     * Gives the lowercase bid status, or "" when it is null. That makes callers fall back to the
     * plain "tab" key.
     */
    protected String getStatusTabVal() {
        DynamicObject inquiryObject = this.getModel().getDataEntity();
        String bidStatus = inquiryObject.getString("bidstatus");
        return bidStatus == null ? "" : bidStatus.toLowerCase();
    }


    /**
     * Clears the data a copied bill must not inherit: both quote entries, enrolment and bid
     * counts, bid amounts and profit, winning supplier, pause data, audit and terminate fields,
     * and the push counters (set to 0). On each material row it also clears the winning prices.
     */
    private void initializeData() {
        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData("supquoentry");
        dataModel.deleteEntryData("quoentry");
        dataModel.setValue("enrollnum", null);
        dataModel.setValue("bidnum", null);
        dataModel.setValue("bidamount", null);
        dataModel.setValue("bidprofit", null);
        dataModel.setValue("supplier", null);
        dataModel.setValue("pausetime", null);
        dataModel.setValue("bidrestoftime", null);
        dataModel.setValue("pausestarttime", null);
        dataModel.setValue("pauseamt", null);
        dataModel.setValue("audit", null);
        dataModel.setValue("terminate", null);
        dataModel.setValue("pushnotice", Integer.valueOf(0));
        dataModel.setValue("pushresult", Integer.valueOf(0));
        Object quotationtrend = dataModel.getValue("quotationtrend");
        int rowCount = dataModel.getEntryRowCount("materialentry");
        for (int i = 0; i < rowCount; i++) {
            dataModel.setValue("winprice", null, i);
            dataModel.setValue("wintaxprice", null, i);
            // With quotationtrend "3", every row is also flagged islarge. This matches the flag
            // that afterAddRow and the quotemode change set for large-volume quotes.
            if("3".equals(quotationtrend)){
                dataModel.setValue("islarge", Boolean.TRUE, i);
            }
        }
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
        // businesstype is re-enabled only when the entity type defines it, because setEnable on an
        // unknown key is avoided.
        if(properties.containsKey("businesstype")){
            getView().setEnable(Boolean.TRUE,new String[]{"businesstype"});
        }
    }


    /**
     * After the modal dialog is shown, the status tab is activated from the bid status currently
     * in the model.
     */
    private void openDealPage(String pageKey, String actionId) {
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("bidBillId", this.getModel().getDataEntity().getPkValue());
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap,
            new CloseCallBack(this, actionId), ShowType.Modal));
        BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal() + "tab");
    }


    /**
     * Checks run in order. Check type "3" means no review is needed. Type "1" requires the
     * registration-deadline status, read after a refresh. Type "2" requires bidding or evaluating.
     * After that there must be supplier rows, and at least one row must await review, before the
     * qualify dialog opens.
     */
    private void supAudit() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object bidStatus = model.getValue("bidstatus");
        Object checkType = model.getValue("checktype");
        DynamicObjectCollection col = model.getEntryEntity("supquoentry");
        if (checkType != null && "3".equals(checkType)) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("资格免审，无须审查。",
                "SouBidBillEditPlugin_5", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }
        if ("1".equals(checkType)) {
            // The refresh reloads the bill so that the status test uses the stored bid status.
            // That is why bidStatus is read again right after.
            this.getView().invokeOperation("refresh");
            bidStatus = model.getValue("bidstatus");
            if (!BidStatusEnum.DEADLINE.getVal().equals(bidStatus)) {
                view.showTipNotification(new LocaleString(ResManager.loadKDString("不是报名截止的竞价单不允许资审。",
                    "SouBidBillEditPlugin_7", "scm-sou-formplugin", new Object[0])).toString());
                return;
            }
        }
        if ("2".equals(checkType)
                && (!BidStatusEnum.BIDDING.getVal().equals(bidStatus))
                && !BidStatusEnum.EVALUATING.getVal().equals(bidStatus)) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("资格后审只能在竞价中或评标中进行。",
                "SouBidBillEditPlugin_8", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }
        if (col.size() == 0) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("无供应商报名，不允许资审。",
                "SouBidBillEditPlugin_9", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }
        int count = 0;
        for(DynamicObject bidBill : col){
            String supentrystatus = bidBill.getString("supentrystatus");
            if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)){
                count++;
            }
        }
        if(count == 0){
            view.showTipNotification(ResManager.loadKDString("没有可资审的供应商，请检查参与供应商是否为待资审状态。",
                "SouBidBillEditPlugin_21", "scm-sou-formplugin", new Object[0]));
            return;
        }

        this.openDealPage("sou_qualify", QUALIFYACTIONID);
    }

    /**
     * Deposit collection needs, in this order: supplier rows present, status of enrolling,
     * registration deadline or reviewed, a non-zero deposit, and at least one supplier row that
     * passed review.
     */
    private void recDeposit() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection col = model.getDataEntity(true).getDynamicObjectCollection("supquoentry");
        if (col.size() == 0) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("请在供应商报名以后再收保证金。",
                "SouBidBillEditPlugin_10", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }
        Object bidStatus = model.getValue("bidstatus");
        if (!bidStatus.equals(BidStatusEnum.ENROLMENT.getVal())
                && !bidStatus.equals(BidStatusEnum.DEADLINE.getVal())
                && !bidStatus.equals(BidStatusEnum.BEENEXAMINED.getVal())) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("不是报名中，报名截止和已资审的竞价单不允许收保证金。",
                    "SouBidBillEditPlugin_11", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }
        BigDecimal cashDeposit = CommonUtil.getBigDecimalPro(model.getValue("cashdeposit"));
        if (cashDeposit.compareTo(BigDecimal.ZERO) == 0) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("保证金为零，无须收保证金。",
                    "SouBidBillEditPlugin_12", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }
        int count = 0;
        for(DynamicObject dyna : col){
            String supentrystatus = dyna.getString("supentrystatus");
            if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)){
                count++;
            }
        }
        if (count == 0){
            view.showTipNotification(new LocaleString(ResManager.loadKDString("供应商当前状态不是资审通过，无法收保证金。",
                    "SouBidBillEditPlugin_14", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }
        this.openDealPage("sou_rcvdeposit", RECDEPOSITACTIONID);
    }

    /**
     * Before material rows are removed, their taxamount is subtracted from the header
     * sumtaxamount. Example: sum 300, deleting rows of 100 and 50 leaves 150. Other entries and
     * empty selections are ignored.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        int rownIndexs[] = e.getRowIndexs();
        if (rownIndexs != null && rownIndexs.length > 0) {
            if ("materialentry".equals(entryName)) {
                IDataModel model = this.getModel();
                BigDecimal deleteAllAmount = BigDecimal.ZERO;
                for (int rownIndex : rownIndexs) {
                    deleteAllAmount = deleteAllAmount.add((BigDecimal) model.getValue("taxamount", rownIndex));
                }
                BigDecimal totalAllAmount = (BigDecimal) model.getValue("sumtaxamount");
                totalAllAmount = totalAllAmount.subtract(deleteAllAmount);
                model.setValue("sumtaxamount", totalAllAmount);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        IDataModel dataModel = this.getModel();
        DynamicObject operator = null;
        String codeChangeTaxType = this.getPageCache().get("codeChangeTaxType");
        // Each change in the set is processed on its own, with its row index. Header fields report
        // a negative row index.
        for (ChangeData changeData : e.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();
            int currentRowIndex = dataModel.getEntryCurrentRowIndex("materialentry");
            // When a material entry value changes on a row other than the current one, that row is
            // selected so the grid focus follows the edit.
            if (rowIndex >= 0 && currentRowIndex != rowIndex
                    && "materialentry".equals(changeData.getDataEntity().getDataEntityType().getName())) {
                EntryGrid grid = this.getControl("materialentry");
                grid.selectRows(rowIndex, true);
            }
            Object value = dataModel.getValue(propertyName, rowIndex);
            // Every changed property goes to the shared calculator before the field-specific
            // handling below. That handling may then overwrite the values the calculator produced.
            cal.proChanged(dataModel, "materialentry", propertyName);
            switch (propertyName) {
                // qty takes the new value from the change record and recomputes the base quantity
                // in the row's current unit.
                case "qty": {
                    value = changeData.getNewValue();
                    Long unitId = (Long) dataModel.getValue("unit_id", rowIndex);
                    processBaseQty(unitId, (BigDecimal) value, rowIndex);
                    break;
                }
                case "biztype":
                    // Changing the business type to "1" removes all supplier rows.
                    if (value != null && "1".equals(value.toString())) {
                        dataModel.deleteEntryData("supquoentry");
                    }
                    break;
                case "supcontacter":
                    if (value instanceof DynamicObject) {
                        SouContactChangeUtil.ContactChange(dataModel, (DynamicObject) value);
                    }
                    break;
                case "material":
                    if (value instanceof DynamicObject) {
                        // The material helper fills the row's dependent fields, unit included. The
                        // base quantity is then recomputed if a quantity exists. That quantity is
                        // read without a row index, that is, from the current material row.
                        MaterialUtil.materialChanged(dataModel, propertyName, (DynamicObject) value, "materialentry", rowIndex);
                        BigDecimal qty = (BigDecimal) dataModel.getValue("qty");
                        Long unitId = (Long) dataModel.getValue("unit_id", rowIndex);
                        if (qty != null && unitId != 0) {
                            processBaseQty(unitId, qty, rowIndex);
                        }
                    }
                    break;
                case "unit":
                    if (value instanceof DynamicObject) {
                        DynamicObject dyn = (DynamicObject) value;
                        if (changeData.getNewValue() != null) {
                            DynamicObject dataEntity = this.getModel().getDataEntity(true);
                            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("materialentry");
                            DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
                            // When the row has no material, basicunit takes the newly chosen unit,
                            // so a row without material treats its unit as its base unit.
                            if (properties.containsKey("basicunit") && properties.containsKey("material")) {
                                Object material = this.getModel().getValue("material",rowIndex);
                                if(material == null){
                                    this.getModel().setValue("basicunit", ((DynamicObject) changeData.getNewValue()).getLong("id"));
                                }
                            }
                            // The quantity is rounded half-up to the unit's precision before the
                            // base quantity is computed. Example: precision 2 turns 3.456 into
                            // 3.46, and 3.455 also into 3.46.
                            int scale = dyn.getInt("precision");
                            BigDecimal qty = (BigDecimal) dataModel.getValue("qty");
                            qty = qty.setScale(scale, RoundingMode.HALF_UP);
                            dataModel.setValue("qty", qty, rowIndex);
                            processBaseQty(dyn.getLong("id"), qty, rowIndex);
                        }
                    }
                    break;
                case "entrysupplier":
                    DynamicObject newObject = this.getModel().getDataEntity(true);
                    DynamicObjectCollection col = newObject.getDynamicObjectCollection("supquoentry");
                    DynamicObject newObj = (DynamicObject) changeData.getNewValue();
                    if (null == newObj) {
                        return;
                    }
                    DynamicObject oldObj = null;
                    int count = 0;
                    // The changed row already holds the new supplier, so a second row with the
                    // same id means a duplicate. That clears the supplier on the edited row and
                    // shows a message. A null new value returns from the method and skips the
                    // maxamount sync below.
                    if ((col != null) && (col.size() > 0)) {
                        for (DynamicObject supplier : col) {
                            oldObj = supplier.getDynamicObject("entrysupplier");
                            if (oldObj == null || !oldObj.getPkValue().equals(newObj.getPkValue())) {
                                continue;
                            }
                            count++;
                            if (count == 2) {
                                this.getView().showConfirm(ResManager.loadKDString("不允许有相同的供应商录入。",
                                    "SouBidBillEditPlugin_18", "scm-sou-formplugin", new Object[0]), MessageBoxOptions.OK);
                                this.getModel().setValue("entrysupplier", null, rowIndex);
                                this.getModel().beginInit();
                                this.getModel().endInit();
                                break;
                            }
                        }
                    }
                    break;
                case "taxtype":
                    // Flag "1" marks the change made when confirmCallBack rolls the value back.
                    // The flag is reset and no new prompt is raised, which avoids a prompt loop.
                    if ("1".equals(codeChangeTaxType)) {
                        this.getPageCache().put("codeChangeTaxType", "0");
                        break;
                    }
                    String oldValue = String.valueOf(changeData.getOldValue());
                    String newValue = String.valueOf(changeData.getNewValue());
                    // The old value is stored as text for a possible rollback. An unchanged value
                    // returns at once. The prompt appears only when material rows exist, and its
                    // answer is handled in confirmCallBack.
                    this.getPageCache().put("taxTypeOldValue", oldValue);
                    if (StringUtils.equals(oldValue, newValue)) {
                        return;
                    }
                    DynamicObjectCollection entryDyoCol =
                            (DynamicObjectCollection) this.getModel().getDataEntity(true).get("materialentry");
                    if (null != entryDyoCol && entryDyoCol.size() > 0) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("key_changetaxtape", this);
                        String confirmTip = ResManager.loadKDString("切换计税类型会清空当前分录价格，是否继续？",
                            "SouBidBillEditPlugin_15", "scm-sou-formplugin", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                confirmCallBacks);
                    }
                    break;
                case "person":
                    SouCommonUtil.changePerson(value, dataModel);
                    break;
                case "operator":
                    SouCommonUtil.changeOperator(value, dataModel);
                    break;
                case "reducepct":
                case "reducetype":
                    Object reducetype = dataModel.getValue("reducetype");
                    Object reducepct = dataModel.getValue("reducepct");
                    // Under reduce type "A" (by ratio), the percentage must stay below 100. A
                    // value of 100 or more is reset to zero with a tip. The reset fires this
                    // handler again with 0, which passes.
                    if ("A".equals(reducetype)) {
                        BigDecimal reducepct1 = (BigDecimal) reducepct;
                        if (reducepct1.compareTo(CalConstant.BIGDECIMAL_ONEHUNDRED) > 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("降价方式为按比例时，降价幅度不能超过100。",
                                "SouBidBillEditPlugin_16", "scm-sou-formplugin", new Object[0]));
                            dataModel.setValue("reducepct", BigDecimal.ZERO);
                            break;
                        } else if (reducepct1.compareTo(CalConstant.BIGDECIMAL_ONEHUNDRED) == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("降价方式为按比例时，降价幅度不能等于100。",
                                "SouBidBillEditPlugin_17", "scm-sou-formplugin", new Object[0]));
                            dataModel.setValue("reducepct", BigDecimal.ZERO);
                            break;
                        }
                    }
                    break;
                case "quotemode":
                case "quotationtrend":
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    String quotemode = dataEntity.getString("quotemode");
                    String quotationtrend = dataEntity.getString("quotationtrend");
                    // Trend "3" with mode "2" flags every material row islarge. beginInit and
                    // endInit suppress the per-row change events, so the grid is redrawn
                    // explicitly.
                    if("3".equals(quotationtrend) && "2".equals(quotemode)){
                        DynamicObjectCollection materialentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
                        this.getModel().beginInit();
                        for(DynamicObject row:materialentry){
                            row.set("islarge", "1");
                        }
                        this.getModel().endInit();
                        this.getView().updateView("materialentry");
                    }
                    break;
                default:
                    break;
            }
            // After each change, maxamount mirrors sumtaxamount. The early returns above skip this
            // step.
            dataModel.setValue("maxamount", dataModel.getValue("sumtaxamount"));
        }
    }

    /**
     * Works only when the material entry defines basicunit and basicqty. It converts qty from the
     * source unit into the row's basic unit for its material. Example: 2 boxes at 12 pieces a box
     * give basicqty 24.
     */
    private void processBaseQty(Long srcUnitId, BigDecimal qty, int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("materialentry");
        DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
        if (properties.containsKey("basicunit") && properties.containsKey("basicqty")) {
            Long materialId = (Long) model.getValue("material_id", rowIndex);
            Long baseId = (Long) model.getValue("basicunit_id", rowIndex);
            BigDecimal desmuCount = BaseDataServiceHelper.getDesmuCount(materialId, srcUnitId, qty, baseId);
            this.getModel().setValue("basicqty", desmuCount, rowIndex);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Yes clears the entry prices. No sets the rollback flag first, so that the
        // propertyChanged triggered by restoring the old tax type skips the prompt.
        if (StringUtils.equals("key_changetaxtape", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                clearEntryPrice();
            } else {
                this.getPageCache().put("codeChangeTaxType", "1");
                IDataModel model = this.getModel();
                model.setValue("taxtype", this.getPageCache().get("taxTypeOldValue"));
                this.getView().updateView("taxtype");
            }
        }
        if (StringUtils.equals(QUALIFYACTIONID, messageBoxClosedEvent.getCallBackId())) {
            this.getView().updateView();
        }
        // Yes on the submitted-award question from openBidtool opens that award bill.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes
            && StringUtils.equals("submitBidBill", messageBoxClosedEvent.getCallBackId())) {
            openBidBill();
        }
    }

    /**
     * Values are written straight onto the data entity, so no change events fire and the
     * calculator is not re-run. The whole view is then redrawn to show the zeros.
     */
    private void clearEntryPrice() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        dataEntity.set("sumtaxamount", BigDecimal.ZERO);
        DynamicObjectCollection dyoCol = (DynamicObjectCollection) dataEntity.get("materialentry");
        dyoCol.forEach(dyo -> {
            dyo.set("price", BigDecimal.ZERO);
            dyo.set("taxprice", BigDecimal.ZERO);
            dyo.set("amount", BigDecimal.ZERO);
            dyo.set("dctamount", BigDecimal.ZERO);
            dyo.set("tax", BigDecimal.ZERO);
            dyo.set("taxamount", BigDecimal.ZERO);
        });
        this.getView().updateView();
    }

    // 按编码查询业务人员的手机号
    private DynamicObject[] getPersonInfo(String number) {
        // Loads pur_bizperson rows with only user.phone selected, using a condition map of the
        // form {number: {in: number}}.
        String selectFields = "user.phone";
        Map<String, Map<String, Object>> paramMap = new HashMap<>(1);
        Map<String, Object> poBillIdMap = new HashMap<>(1);
        poBillIdMap.put("in", number);
        paramMap.put("number", poBillIdMap);
        return ORMUtil.load("pur_bizperson", selectFields, paramMap);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        IFormView view = this.getView();
        String actionId = closedCallBackEvent.getActionId();
        BillModel model = (BillModel) this.getModel();
        // The bill is reloaded from storage for every action id before any refresh, because the
        // child pages save their changes on their own.
        model.load(model.getPKValue());
        switch (actionId) {
            case BIDHALLACTIONID:
                view.updateView("bidstatus");
                view.updateView("bidamount");
                view.updateView("bidnum");
                view.updateView("bidprofit");
                view.updateView("supplier");
                view.updateView("pausetime");
                view.updateView("bidrestoftime");
                view.updateView("pausestarttime");
                view.updateView("pauseamt");
                view.updateView("audit");
                view.updateView("terminate");
                break;
            case RECDEPOSITACTIONID:
                view.updateView("supquoentry");
                break;
            case QUALIFYACTIONID:
                view.updateView("supquoentry");
                view.updateView("bidstatus");
                BillFormUtil.activeTab(view, "status_tabap", getStatusTabVal() + "tab");
                break;
            default:
                break;
        }

        // After the targeted updates, a full refresh runs and the status tab is re-selected. The
        // changed flag is then cleared, so the reload does not count as an edit.
        this.getView().invokeOperation("refresh");

        BillFormUtil.activeTab(this.getView(), "status_tabap", getStatusTabVal() + "tab");
        model.setDataChanged(false);

    }

    /**
     * Selects the status tab from the bid status, and the plain "tab" when the status is null.
     * While bidding, the "gtab" and "htab" tabs are hidden first.
     */
    private void resetStatus() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity == null) {
            return;
        }
        String bidStatus = dataEntity.getString("bidstatus");
        if (bidStatus == null) {
            BillFormUtil.activeTab(this.getView(), "status_tabap", "tab");
            return;
        }
        if (bidStatus.equals(BidStatusEnum.BIDDING.getVal())) {
            this.getView().getControl("status_tabap").getView().setVisible(Boolean.FALSE, new String[] {"gtab"});
            this.getView().getControl("status_tabap").getView().setVisible(Boolean.FALSE, new String[] {"htab"});
        }
        BillFormUtil.activeTab(this.getView(), "status_tabap", bidStatus.toLowerCase() + "tab");
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // The status tab is pointed at the literal key "null" so that the copy does not keep the
        // source bill's status tab. The copied result data is then cleared.
        Tab statusTab = (Tab) this.getView().getControl("status_tabap");
        if (statusTab != null) {
            statusTab.activeTab("null");
        }
        this.initializeData();

        // The copy takes the current parameter setting rather than the source bill's flag, the
        // same as a new bill.
        Boolean souBidBillCfmParam =ParamConfigNoCacheUtil.getCacheBooleanParamConfig("souBidBillCfmParam");
        if (souBidBillCfmParam) {
            getModel().setValue("soubidbillcfmparam", Boolean.valueOf(true));
        }
    }

    private void trackDown() {
        // With the flag set, only the award bill linked by sourcebillid is tracked. Missing awards
        // go to the tracker page as a message, not as an error, and that path runs no permission
        // or audit checks.
        Object soubidbillcfmparam = getModel().getValue("soubidbillcfmparam");
        if (null != soubidbillcfmparam && Boolean.parseBoolean(String.valueOf(soubidbillcfmparam))) {
            long id = this.getModel().getDataEntity(true).getLong("id");
            QFilter qFilter = new QFilter("sourcebillid", "=", id);
            DynamicObjectCollection souBidawards =
                QueryServiceHelper.query("sou_bidaward", "id", qFilter.toArray());
            StringBuilder errMsg = new StringBuilder();
            Map<String, HashSet<Long>> result = new HashMap<>(16);
            if (souBidawards.size() > 0) {
                HashSet<Long> ids = new HashSet<>(16);
                ids.add(souBidawards.get(0).getLong("id"));
                result.put("sou_bidaward", ids);
            } else {
                String msg = ResManager.loadKDString("竞价定标单不存在。",
                    "SouBidBillEditPlugin_25", "scm-sou-formplugin", new Object[0]);
                errMsg.append(msg);
            }
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("param", result);
            if (errMsg.length() > 0) {
                customParams.put("permMsg", errMsg);
            }
            FormShowParameter formParam =
                BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null, ShowType.MainNewTabPage);
            this.getView().showForm(formParam);
        } else {
            long pkId = (long) this.getModel().getValue("id");
            List<String> errMsgList = new ArrayList<>();
            List<String> noPermBill = new ArrayList<>();
            // 是否有竞价定标的查询权限
            if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_bidbill", "sou_bidbillcfm")) {
                // Each missing view right is recorded twice: its bill key goes into noPermBill to
                // filter the results, and its message goes into errMsgList to be shown to the
                // user.
                noPermBill.add("sou_bidbillcfm");
                errMsgList.add(ResManager.loadKDString("没有“竞价定标”的“查询”权限。",
                    "SouBidBillEditPlugin_20", "scm-sou-formplugin", new Object[0]));
            }
            if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_bidbill", "sou_notice")) {
                noPermBill.add("sou_notice");
                errMsgList.add(ResManager.loadKDString("没有“公告管理”的“查询”权限。",
                    "SouBidBillEditPlugin_19", "scm-sou-formplugin", new Object[0]));
            }

            // Only an audited bill has downstream bills. The audit check runs after the permission
            // checks, so an unaudited bill shows only this error.
            DynamicObject query =
                    QueryServiceHelper.queryOne("sou_bidbill", "id,billstatus", new QFilter[]{new QFilter("id", "=", pkId)});
            if (query != null && !BillStatusEnum.AUDIT.getVal().equals(query.getString("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前竞价项目不是审核状态，无下游环节。",
                        "SouBidBillEditPlugin_22", "scm-sou-formplugin", new Object[0]));
                return;
            }

            // The permission messages are joined with a full-width comma. Example: two missing
            // rights give "msgA，msgB".
            String errMsg = String.join("，", errMsgList);

            Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            // key：单据标识，value:单据Id集合
            Map<String, HashSet<Long>> result = getTrackDownBill(pkValue);
            // Entries the user may not view are removed. If something was denied and nothing is
            // left, only the error appears. Otherwise the tracker opens with what remains and the
            // permission note.
            result.entrySet().removeIf(entry -> noPermBill.contains(entry.getKey()));
            if (!noPermBill.isEmpty() && result.isEmpty()) {
                // 默认弹出错误消息
                this.getView().showErrorNotification(errMsg);
                return;
            }
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("param", result);
            if (!errMsgList.isEmpty()) {
                customParams.put("permMsg", errMsg);
            }
            FormShowParameter formParam =
                    BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null, ShowType.MainNewTabPage);
            this.getView().showForm(formParam);
        }
    }

    /**
     * With the flag false, the bill's own id is recorded under sou_bidbillcfm. With it true, the
     * award targets come from the BOTP tracker. Notices always come from the tracker, which is
     * queried again with the same arguments. A key whose target set is missing is still put with a
     * null value.
     */
    private Map<String, HashSet<Long>> getTrackDownBill(long pk) {
        Map<String, HashSet<Long>> resultMap = new HashMap<>();
        // 竞价定标
        HashSet<Long> bidBillCfmSet = new HashSet<>();
        Boolean souBidBillCfmParam = (Boolean) this.getModel().getValue("soubidbillcfmparam");
        if(!souBidBillCfmParam ){
            bidBillCfmSet.add(pk);
            resultMap.put("sou_bidbillcfm", bidBillCfmSet);
        }else{
            Map<String, HashSet<Long>> souBidAwardResult = BFTrackerServiceHelper.findTargetBills("sou_bidbill", new Long[] {pk});
            if( souBidAwardResult != null && !souBidAwardResult.isEmpty()){
                resultMap.put("sou_bidaward", souBidAwardResult.get("sou_bidaward"));
            }
        }
        // 公告管理
        Map<String, HashSet<Long>> noticeResult = BFTrackerServiceHelper.findTargetBills("sou_bidbill", new Long[] {pk});
        if (noticeResult != null && !noticeResult.isEmpty()) {
            resultMap.put("sou_notice", noticeResult.get("sou_notice"));
        }
        return resultMap;
    }

    /**
     * 重新加载Model并刷新竞价状态
     */
    private void refreshModelAndView() {
        BillModel model = (BillModel) this.getModel();
        IFormView view = this.getView();
        // Reloads by primary key and redraws only the bid status field, leaving other fields as
        // displayed.
        model.load(model.getPKValue());
        view.updateView("bidstatus");
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // For each imported material row, the unit is filled from the material when it is missing
        // and an org is set. Quantity is calculated, then price from price under tax type "2" and
        // from tax price otherwise. Header sums are calculated once, after the loop.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        if (properties.containsKey("materialentry")) {
            CalImportImpl calImport = new CalImportImpl();
            DynamicObjectCollection billentrys = (DynamicObjectCollection) this.getModel().getValue("materialentry");
            for (int i = 0; i<billentrys.size(); i++){
                DynamicObject unitDyn = billentrys.get(i).getDynamicObject("unit");
                if(unitDyn == null && null != getModel().getDataEntity().getDynamicObject("org") &&
                    null != billentrys.get(i).getDynamicObject("material")){
                    MaterialUtil.materialChanged(getModel(), "unit", billentrys.get(i).getDynamicObject("material"), "unit", i);
                }
                // The import calculator takes only the model and entry key, so each row is made
                // current before its calculations run.
                this.getModel().setEntryCurrentRowIndex("materialentry", i);
                calImport.calByEntryQtyChange(getModel(), "materialentry");
                if ("2".equals(this.getModel().getValue("taxtype"))) {
                    calImport.calByEntryPriceChange(getModel(), "materialentry");
                } else {
                    calImport.calByEntryTaxPriceChange(getModel(), "materialentry");
                }
            }
            calImport.calSumAtLast(getModel(), "materialentry");
        }
    }
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // New material rows get islarge under trend "3" and mode "2", matching the quotemode
        // change handling. beginInit suppresses change events during the update.
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        switch (name) {
            case "materialentry":
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                String quotemode = dataEntity.getString("quotemode");
                String quotationtrend = dataEntity.getString("quotationtrend");
                //是大额按量报价
                if ("3".equals(quotationtrend) && "2".equals(quotemode)) {
                    RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                    this.getModel().beginInit();
                    for(RowDataEntity rowDataEntity:rowDataEntities){
                        rowDataEntity.getDataEntity().set("islarge", Boolean.TRUE);
                    }
                    this.getModel().endInit();
                    this.getView().updateView("materialentry");
                }
                break;
            default:
                break;
        }
    }
}
