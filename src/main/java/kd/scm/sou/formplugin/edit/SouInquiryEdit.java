/*
 * Drives the inquiry bill edit page. It narrows the org, supplier and material pick lists and
 * fills in currency, exchange-rate table and rate date on new, copied or draft bills. It also
 * shows, hides, enables or locks controls based on the bill's current values. Toolbar operations
 * are pre-checked in beforeDoOperation and then dispatched in afterDoOperation to helpers that
 * check status and permissions before opening child forms. Each child form is opened with a
 * close-callback id that closedCallBack matches to reload the bill from the database and refresh
 * the view. Imported bills get units and exchange-rate fields completed in afterImportData.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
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
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SouOpenTypeEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BOTPUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.InquirySupParticipateUtils;
import kd.scm.common.util.InquiryUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouContactChangeUtil;
import kd.scm.sou.common.SouInquiryUtil;
import kd.scm.sou.common.SouPermUtil;
import kd.scm.sou.common.helper.CompareInfoHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SouInquiryEdit extends SouCoreBillEditPlugin implements BeforeF7SelectListener {
    /**
     * Logger used by initCurrency to record the looked-up currency map and by the entry sort in
     * beforeBindData to record round numbers it cannot parse.
     */
    private Log log = LogFactory.getLog(this.getClass().getName());
    /**
     * Callback id shared by compareTool, which shows the confirm box, and confirmCallBack, which
     * reacts to it; both sides must use this same constant.
     */
    private static final String CONFIRMCOMPARE_ACTIONID = "confirmCompareActionId";      // 确定比价
    private static final String IS_EARLY_OPEN = "is_early_open";                        // 提前开标
    private static final String OPENBID_ACTIONID = "openbid";

    /**
     * Round limit returned as the text "100"; it is protected so a subclass can return a different
     * limit.
     */
    protected String getMaxTurns() {
        return "100";
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = (BasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit supplier = (BasedataEdit) this.getControl("supplier");
        supplier.addBeforeF7SelectListener(this);

        BasedataEdit material = (BasedataEdit) this.getControl("material");
        material.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The field name picks the filter; the cast assumes every listened field opens a list
        // form, which holds for the three base-data fields registered above.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (name) {
            case "supplier":
                // The supplier group standard is applied to the list first, and then suppliers
                // already on the bill are excluded from it.
                GroupStandardUtil.getSupplierGroupStandard(showParameter);
                DynamicObject newObject = this.getModel().getDataEntity(true);
                DynamicObjectCollection col = newObject.getDynamicObjectCollection("entryentity");
                // Seeded with 0 so the not-in filter always receives at least one element, even
                // when the supplier entry is empty or no row has a supplier yet.
                List<Long> have = new ArrayList<>();
                have.add(0L);
                for (DynamicObject row : col) {
                    // 供应商分录
                    DynamicObject supplier = row.getDynamicObject("supplier");
                    if (supplier != null) {
                        // The exclusion uses the business partner id, not the supplier id, so
                        // another supplier record that shares a partner is hidden too; for
                        // example, rows with partners 11 and 12 give the filter bizpartner.id not
                        // in [0, 11, 12].
                        long bizpartnerId = supplier.getLong("bizpartner.id");
                        have.add(bizpartnerId);
                    }
                }
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("bizpartner.id", "not in", have));
                break;
            case "org":
                // 采购业务单据视图权限控制
                List<Long> permissionOrgs = OrgUtil.getAllPurViewPermissionOrgs(this.getModel().getDataEntityType().getName());
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", permissionOrgs));
                break;
            case "material":
                // Material lists get the group standard for the "sou" application; no other filter
                // is added.
                GroupStandardUtil.getMaterialGroupStandard(showParameter, "sou");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventobject) {
        // All defaults depend on the org. When no org was defaulted, currency, rate date and
        // operator stay empty until a later bind fills them.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            initCurrency(org.getLong("id"));
            setExChangeRate();
            SouCommonUtil.setDefaultOperator(this.getView());
        }
    }

    public void initCurrency(Long bizOrg) {
        // The Long is unboxed for this test, so callers pass a non-null id; 0 means no org, and
        // then nothing happens.
        if (bizOrg != 0) {
            IDataModel model = this.getModel();
            DynamicObject locCurrency = (DynamicObject) model.getValue("loccurr");
            DynamicObject exchtype = (DynamicObject) model.getValue("exchtype");
            // The lookup only runs when at least one of the two fields is empty, so values the
            // user or a copy already set are never replaced.
            if (null == locCurrency || null == exchtype) {
                Map<String, Long> map = ExchrateUtil.getCurrencyAndExRateTable(bizOrg);
                log.info("@@默认本位币和汇率表map：" + map);
                // A null map means the org has no currency or rate table configured, and both
                // fields are left empty.
                if (map == null) {
                    return;
                }
                // The two fields are filled independently. For example, if loccurr is already set
                // and exchtype is empty, only exchtype takes map.get("exchangeRateTableID").
                if (null == locCurrency) {
                    model.setValue("loccurr", map.get("baseCurrencyID"));
                }
                if (null == exchtype) {
                    model.setValue("exchtype", map.get("exchangeRateTableID"));
                }
            }
        }
    }

    /**
     * Sets only the rate date, not a rate. It copies the bill's create time, or the current server
     * time when no create time is set yet.
     */
    public void setExChangeRate() {
        Date createTime = (Date) this.getModel().getValue("createtime");
        if (createTime == null) {
            createTime = TimeServiceHelper.now();
        }
        this.getModel().setValue("ratedate", createTime);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Tax-type items are replaced before anything reads taxtype. Enable and visibility state
        // is computed last so it sees the values filled in above.
        super.afterBindData(e);
        resetTaxType();
        IDataModel model = this.getModel();
        Object billStatus = model.getValue("billstatus");
        // A bill opened in add-new status gets its local currency and rate table filled from the
        // org, if they are missing.
        if ("ADDNEW".equals(this.getView().getFormShowParameter().getStatus().name())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                initCurrency(org.getLong("id"));
            }
        }

        // The iscopy form parameter marks a copied bill. The page-cache flag copydone limits
        // clearing to one run per page, because this hook and afterLoadData both check the same
        // flag.
        Boolean iscopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        String copyDone = this.getPageCache().get("copydone");
        if (null == copyDone && null != iscopy && iscopy) {
            clearData();
            this.getPageCache().put("copydone", "1");
        }

        // For billstatus "A", currency defaults are checked again and the rate date is rewritten
        // from the create time on every bind.
        if ("A".equals(billStatus)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                initCurrency(org.getLong("id"));
                setExChangeRate();
            }
        }

        // Both read the now-final model: setEnable looks at the first material row's source bill,
        // and setVisible looks at end date, status, scope and round.
        setEnable();
        setVisible();
    }

    /**
     * Repeats the add-new currency step, the one-time copy clearing and the status "A" defaults of
     * afterBindData, but does not reset tax types or control state.
     */
    public void afterLoadData(EventObject e) {
        IDataModel model = this.getModel();
        Object billStatus = model.getValue("billstatus");
        if ("ADDNEW".equals(this.getView().getFormShowParameter().getStatus().name())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                initCurrency(org.getLong("id"));
            }
        }

        Boolean iscopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        String copyDone = this.getPageCache().get("copydone");
        if (null == copyDone && null != iscopy && iscopy) {
            clearData();
            this.getPageCache().put("copydone", "1");
        }

        if ("A".equals(billStatus)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                initCurrency(org.getLong("id"));
                setExChangeRate();
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        clearData();
    }

    private void setVisible() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Date enddate = dataEntity.getDate("enddate");
        String bizstatus = dataEntity.getString("bizstatus");
        String scope = dataEntity.getString("supscope");
        String turns = dataEntity.getString("turns");
        // Shows the replenish button only while the end date is still ahead, bizstatus is "A", and
        // supscope is "2", or supscope is "1" past round 1. For example, scope "1", round "2", end
        // date tomorrow shows it; scope "1", round "1" hides it.
        if (enddate != null && TimeServiceHelper.now().before(enddate) && "A".equals(bizstatus) && ("2".equals(scope) || ("1".equals(scope) && !turns.equals("1")))) {
            this.getView().setVisible(Boolean.TRUE, "replenishsupplier");
        } else {
            this.getView().setVisible(Boolean.FALSE, "replenishsupplier");
        }
    }

    /**
     * 物料分录来自申请单时锁定组织、税种和单位
     */
    protected void setEnable() {
        // Only the first material row decides. If it carries a source request id, org, tax type
        // and unit are locked. An empty entry leaves the current enable state untouched.
        DynamicObjectCollection materialentry = this.getModel().getDataEntity().getDynamicObjectCollection("materialentry");
        if (materialentry.size() > 0) {
            DynamicObject row = materialentry.get(0);
            String prbillid = row.getString("prbillid");
            if (StringUtils.isNotBlank(prbillid)) {
                this.getView().setEnable(Boolean.FALSE, "org", "taxtype", "unit");
            } else {
                this.getView().setEnable(Boolean.TRUE, "org", "taxtype", "unit");
            }
        }
    }

    /**
     * 按照eas是否开启集成,改变含税税种下拉列表
     */
    private void resetTaxType() {
        // The control's items are replaced on every bind, so the list shown depends on the
        // integration setting at that moment, not on the metadata's full item list.
        ComboEdit taxtypeControl = (ComboEdit) this.getView().getControl("taxtype");
        List<ComboItem> comboItems = getTaxTypeComboItems();
        taxtypeControl.setComboItems(comboItems);
    }

    /**
     * 取eas集成开启与否的税种集合
     */
    private List<ComboItem> getTaxTypeComboItems() {
        // The two tax-exclusive-price items are always offered. The third item is added only when
        // ApiConfigUtil.hasEASConfig() returns true.
        List<ComboItem> comboItems = new ArrayList<>();
        ComboItem taxsExpriceIntax = createComboItem(kd.scm.common.enums.TaxTypeEnum.TAXSEXPRICE_INTAX);
        ComboItem taxsExpriceExtax = createComboItem(TaxTypeEnum.TAXSEXPRICE_EXTAX);
        comboItems.add(taxsExpriceIntax);
        comboItems.add(taxsExpriceExtax);

        if (ApiConfigUtil.hasEASConfig()) {
            ComboItem taxsInpriceIntax = createComboItem(kd.scm.common.enums.TaxTypeEnum.TAXSINPRICE_INTAX);
            comboItems.add(taxsInpriceIntax);
        }
        return comboItems;
    }

    private ComboItem createComboItem(TaxTypeEnum commondimension) {
        // The caption comes from the enum's getName and the stored value from getVal, so saved
        // taxtype values match the enum codes.
        return new ComboItem(new LocaleString(commondimension.getName()), commondimension.getVal());
    }

    @Override
    protected String getStatusTabVal() {
        DynamicObject inquiryObject = (DynamicObject) this.getModel().getDataEntity();
        String bizStatus = inquiryObject.getString("bizstatus");
        return bizStatus == null ? "" : bizStatus.toLowerCase();
    }

    /**
     * 我的下游
     */
    private void trackDown() {
        // The id is unboxed to a primitive long, so the bill must already be saved. Only
        // billstatus "C" can have downstream bills; any other status stops with a tip.
        long pkId = (long) getModel().getValue("id");
        String billstatus = (String) this.getModel().getValue("billstatus");
        if (!"C".equals(billstatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "SouInquiryEdit_30", "scm-sou-formplugin", new Object[0]));
            return;
        }

        // 无视图权限的单据
        // 校验关联表单权限  如果没有对应的权限 则无法显示下游单据
        List<String> errMsgList = new ArrayList<>();
        // Each downstream bill type the user cannot view is recorded twice: its key in noPermBill,
        // used to drop its results, and a message in errMsgList, used to explain why.
        List<String> noPermBill = new ArrayList<>();
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_quote")) {
            noPermBill.add("sou_quote");
            errMsgList.add(ResManager.loadKDString("没有“报价查询”的“查询”权限。", "SouInquiryEdit_21", "scm-sou-formplugin", new Object[0]));
        }
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_notice")) {
            noPermBill.add("sou_notice");
            errMsgList.add(ResManager.loadKDString("没有“公告管理”的“查询”权限。", "SouInquiryEdit_22", "scm-sou-formplugin", new Object[0]));
        }
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_compare")) {
            noPermBill.add("sou_compare");
            String billNameByBillEntity = SouCommonUtil.getBillNameByBillEntity("sou_compare");
            errMsgList.add(MessageFormat.format(ResManager.loadKDString("没有“{0}”的“查询”权限。", "SouInquiryEdit_23", "scm-sou-formplugin", new Object[0]), billNameByBillEntity));
        }

        // All permission messages are joined with a full-width comma into one notification text.
        String errMsg = String.join("，", errMsgList);
        Object inquiryPKObj = getModel().getDataEntity().getPkValue();
        Map<String, HashSet<Long>> result = getTrackDownBill(inquiryPKObj);
        // Results for bill types the user may not see are removed before deciding whether anything
        // is left to show.
        result.entrySet().removeIf(entry -> {
            return noPermBill.contains(entry.getKey());
        });
        // 如果存在权限异常的数据   并且  都没有有权限的数据  则直接提示异常并退出
        if (!noPermBill.isEmpty() && result.isEmpty()) {
            this.getView().showErrorNotification(errMsg);
            return;
        }

        String openType = (String) this.getModel().getValue("opentype");
        String status = (String) this.getModel().getValue("bizstatus");
        // Blocked only when the open type is one of the two invisible ones and bizstatus is still
        // "A". For example, INVISIBLE_MANUALOPEN with status "A" shows the not-opened tip; the
        // same open type with status "B" goes on to the tracker.
        if (!(SouOpenTypeEnum.INVISIBLE_AUTOOPEN.getVal().equals(openType) || SouOpenTypeEnum.INVISIBLE_MANUALOPEN.getVal().equals(openType)) || !"A".equals(status)) {
            if (result.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "SouInquiryEdit_16", "scm-sou-formplugin", new Object[0]));
            } else {
                // The tracker receives the map of bill type to id set under "param", and the
                // joined permission text under "permMsg" when some types were hidden.
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("param", result);
                if (!errMsgList.isEmpty()) {
                    customParams.put("permMsg", errMsg);
                }
                FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null, ShowType.MainNewTabPage);
                this.getView().showForm(formParam);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("询价单未开标，不能下查单据。", "SouInquiryEdit_19", "scm-sou-formplugin", new Object[0]));
        }
    }

    /**
     * 我的下游返回Map<String, HashSet<Long>> 取所有有数据的key，value
     *
     * @param object 询价单
     * @return 下游单据
     */
    private Map<String, HashSet<Long>> getTrackDownBill(Object object) {
        // Collects downstream quote, compare and notice bill ids for one inquiry into a map of
        // entity key to id set, and drops every empty entry.
        Map<String, String> entityOfPro = new HashMap<>();
        // 供应商  报价查询
        QFilter filter = new QFilter("billstatus", "=", "C");
        QFilter originFilter = new QFilter("origin", "=", "1");
        QFilter supFilter = filter.and(originFilter);
        QFilter purOriginfilter = new QFilter("origin", "=", "2");
        entityOfPro.put("sou_quote", "inquiryno");
        Map<String, HashSet<Long>> resultMap = BOTPUtil.getTrackDownBillByFilter(new Object[]{object}, "sou_inquiry", entityOfPro, supFilter.or(purOriginfilter));

        // 比价单
        entityOfPro.clear();
        entityOfPro.put("sou_compare", "inquiryno");
        // Compare bills are tracked without a status filter, so saved and audited compare bills
        // both count.
        Map<String, HashSet<Long>> compareResultMap = BOTPUtil.getTrackDownBillByFilter(new Object[]{object}, "sou_inquiry", entityOfPro, null);

        // The compare set is written even when empty or null; the pruning loop below removes it in
        // that case.
        if (null != compareResultMap) {
            resultMap.put("sou_compare", compareResultMap.get("sou_compare"));
        } else {
            resultMap.put("sou_compare", new HashSet<>());
        }
        //公告管理
        Map<String, HashSet<Long>> noticeResult = BFTrackerServiceHelper.findTargetBills("sou_inquiry", new Long[]{(Long) object});
        if (noticeResult != null && !noticeResult.isEmpty()) {
            if (null != noticeResult.get("sou_notice")) {
                resultMap.put("sou_notice", noticeResult.get("sou_notice"));
            }
        }
        // Null or empty sets are removed so callers can treat an empty map as no downstream bills.
        // For example, no quotes and one compare bill leave only the sou_compare key.
        Iterator<Map.Entry<String, HashSet<Long>>> it = resultMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, HashSet<Long>> entry = it.next();
            // 如果为空，那么移除,
            if (null == entry.getValue() || entry.getValue().isEmpty()) {
                it.remove();
            }
        }
        return resultMap;
    }

    /**
     * 调整截止时间
     */
    private void alertDate() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Map<String, Object> paramMap = new HashMap<>();
        DynamicObject inquiryObj = (DynamicObject) model.getDataEntity();

        // Status, open type, quote count and end date are reloaded from the database, so the
        // checks use saved values, not possibly edited page values.
        inquiryObj = BusinessDataServiceHelper.loadSingle("sou_inquiry", "id,bizstatus,opentype,supquonum,enddate", new QFilter[]{new QFilter("id", "=", inquiryObj.getPkValue())});

        Object bizStatus = inquiryObj.get("bizstatus");
        // Once the bid is opened, the deadline can no longer be changed.
        if (null != bizStatus && BizStatusEnum.OPENEDTHEBID.getVal().equals(bizStatus.toString())) {
            view.showMessage(ResManager.loadKDString("询价单已开标，不能变更时间。", "SouInquiryEdit_0", "scm-sou-formplugin", new Object[0]));
            return;
        }

        // Only the ENROLMENT status or "F" may change the deadline. A null status passes both
        // status checks.
        if (null != bizStatus && !(BizStatusEnum.ENROLMENT.getVal().equals(bizStatus.toString()) || "F".equals(bizStatus.toString()))) {
            view.showMessage(ResManager.loadKDString("询价单项目状态为报价中或报价截止的才能变更时间。", "SouInquiryList_13", "scm-sou-formplugin", new Object[0]));
            return;
        }
        String openTypeObj = inquiryObj.getString("opentype");
        int supQuoNumObj = inquiryObj.getInt("supquonum");
        // For the two auto-open types with at least one quote, a passed end date means opening is
        // under way, so the change is refused. For example, two quotes, VISIBLE_AUTOOPEN, end date
        // 10:00 and now 10:05 gives the message; with zero quotes the form still opens.
        if (supQuoNumObj > 0 && (SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal().equals(openTypeObj) || SouOpenTypeEnum.INVISIBLE_AUTOOPEN.getVal().equals(openTypeObj))) {
            if (inquiryObj.getDate("enddate").getTime() <= TimeServiceHelper.now().getTime()) {
                view.showMessage(ResManager.loadKDString("系统正在执行开标，不允许变更报价截止时间。", "SouInquiryEdit_20", "scm-sou-formplugin", new Object[0]));
                return;
            }
        }

        // The modal receives the bill id and the saved end date. Its close callback
        // alertDateAction reloads the bill in closedCallBack.
        paramMap.put("billid", inquiryObj.getPkValue());
        paramMap.put("enddate", inquiryObj.getDate("enddate"));

        view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_alertdate", paramMap, new CloseCallBack(this, "alertDateAction"), ShowType.Modal));
    }

    /**
     * 轮次报价
     */
    private void turnsQuote() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject inquiryObj = (DynamicObject) model.getDataEntity();
        String operateName = SouCommonUtil.getOperateName("sou_inquiry", "turns", "");
        String billNo = inquiryObj.getString("billno");
        // The ids of all material rows are sent to the round-quote check, which decides whether a
        // new round may start.
        Set<Long> inquiryEntryIds = inquiryObj.getDynamicObjectCollection("materialentry").stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        // 轮次报价校验
        Map<String, Object> paramMap = CompareInfoHelper.wrapTurnParam(billNo, inquiryEntryIds, operateName);
        // The success flag is removed before the map is reused as form parameters. String.valueOf
        // accepts either a Boolean or the text "true".
        Object success = paramMap.remove("success");
        if ("true".equals(String.valueOf(success))) {
            // The entry ids are only needed for the check, so they are removed, and the operation
            // name is added for the round-quote form.
            paramMap.remove("inquiryEntryIds");
            paramMap.put("operateName", operateName);
            view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_inquiryturns", paramMap, new CloseCallBack(this, "turnsQuoteAction"), ShowType.Modal));
        } else {
            // On failure the helper's message is shown as a tip, and no form opens.
            Object message = paramMap.remove("message");
            getView().showTipNotification(String.valueOf(message));
        }
    }

    /**
     * Clears everything a copied bill must not inherit: supplier and log entries, the quote
     * summary figures, audit and terminate values, and the source-bill links on material rows. It
     * also resets pushnotice to 0.
     */
    private void clearData() {
        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData("entryentity");
        dataModel.deleteEntryData("entrylog");
        dataModel.setValue("quotenum", null);
        dataModel.setValue("minsumamount", null);
        dataModel.setValue("minsupplier", null);
        dataModel.setValue("maxsumamount", null);
        dataModel.setValue("maxsupplier", null);
        dataModel.setValue("avgsumamount", null);
        dataModel.setValue("audit", null);
        dataModel.setValue("terminate", null);
        dataModel.setValue("pushnotice", Integer.valueOf(0));
        BillFormUtil.clearSrcPro(dataModel, "materialentry");

        // businesstype is re-enabled only when the entity defines that property, so bill types
        // without it are unaffected.
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
        if (properties.containsKey("businesstype")) {
            this.getView().setEnable(Boolean.TRUE, "businesstype");
        }
    }

    /**
     * 比较工具
     */
    private void compareTool() {
        IDataModel model = this.getModel();
        String billno = String.valueOf(model.getValue("billno"));
        // Statuses come from the database by bill number, while open type and end date are read
        // from the page. queryOne returns null when no bill has this number.
        DynamicObject info = QueryServiceHelper.queryOne("sou_inquiry", "billstatus,bizstatus", new QFilter[]{new QFilter("billno", "=", billno)});
        //单据状态
        String billSatus = info.getString("billstatus");
        String bizstatus = info.getString("bizstatus");
        String opentype = model.getValue("opentype").toString();
        Date enddate = (Date) model.getValue("enddate");
        // && binds tighter than ||, so this reads: audited, and either bizstatus "B", or
        // (VISIBLE_AUTOOPEN or bizstatus "G") with an end date already past. For example, audited
        // with status "G" and yesterday's end date passes, and status "B" passes whatever the
        // date.
        if (BillStatusEnum.AUDIT.getVal().equals(billSatus) && ("B".equals(bizstatus) || (SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal().equals(opentype) || "G".equals(bizstatus)) && enddate.before(new Date()))) {
            DynamicObject[] savedCompareData = SouInquiryUtil.getSavedCompareData(billno);
            // If saved compare bills already exist, the user must confirm first; confirmCallBack
            // opens the tool on Yes. Otherwise the tool opens at once.
            if (savedCompareData.length != 0) {
                String billName = SouCommonUtil.getBillNameByBillEntity("sou_compare");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMCOMPARE_ACTIONID, this);
                String confirmTip = MessageFormat.format(ResManager.loadKDString("询价单（编号：{0}）已生成保存的{1}，是否继续？", "SouInquiryEdit_27", "scm-sou-formplugin", new Object[0]), billno, billName);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                return;
            }
            openDealPage("sou_comparetool", "compareToolAtionId", ShowType.MainNewTabPage);
        } else {
            String operateName = SouCommonUtil.getOperateName("sou_inquiry", "compare", "");
            this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("不符合条件，无法{0}。", "SouInquiryEdit_6", "scm-sou-formplugin", new Object[0]), operateName));
        }
    }

    private void terminate() {
        // Status "D" (executed) and "E" (terminated) stop here with a message. Any other status
        // goes on to the downstream checks.
        Object bizstatus = this.getModel().getValue("bizstatus");
        if (bizstatus.equals("D")) {
            this.getView().showMessage(ResManager.loadKDString("项目已执行，不能终止。", "SouInquiryEdit_7", "scm-sou-formplugin", new Object[0]));
            return;
        } else if (bizstatus.equals("E")) {
            this.getView().showMessage(ResManager.loadKDString("项目已终止，无需终止。", "SouInquiryEdit_8", "scm-sou-formplugin", new Object[0]));
            return;
        } else {
            // 查询该询价单已审核的比价单
            String billno = (String) this.getModel().getValue("billno");
            QFilter qFilter = new QFilter("inquiryno", "=", billno);
            qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
            DynamicObject souCompareDyn = QueryServiceHelper.queryOne("sou_compare", "id,inquiryno", new QFilter[]{qFilter});
            if (souCompareDyn != null) {

                //  采购订单
                QFilter qFilter2 = new QFilter("billentry.srcbillid", "=", souCompareDyn.getLong("id"));
                DynamicObject pmOrderDyn = QueryServiceHelper.queryOne("pm_purorderbill", "id", new QFilter[]{qFilter2});
                // 比价单
                String billNameByBillEntity = SouCommonUtil.getBillNameByBillEntity("sou_compare");
                if (pmOrderDyn != null) {
                    this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("{0}已有下游单据，不能终止。", "SouInquiryEdit_32", "scm-sou-formplugin", new Object[0]), billNameByBillEntity));
                    return;
                }
                // 采购合同
                DynamicObject conmContractDyn = QueryServiceHelper.queryOne("conm_purcontract", "id", new QFilter[]{qFilter2});
                if (conmContractDyn != null) {
                    this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("{0}已有下游单据，不能终止。", "SouInquiryEdit_32", "scm-sou-formplugin", new Object[0]), billNameByBillEntity));
                    return;
                }
            }
            // Reached when no compare bill was found or it has no order or contract. The modal's
            // close callback reloads the bill.
            openDealPage("sou_inquiryend", "inquiryTerminateAtionId", ShowType.Modal);
        }
    }

    private void compareResult(String operateName) {
        IFormView view = this.getView();
        DynamicObject inquiryBill = this.getModel().getDataEntity();
        if (inquiryBill == null) {
            return;
        }
        // The helper answers with the text "true" or "false" under "succed". Any other value shows
        // nothing and opens nothing.
        Map<String, Object> compareResult = SouInquiryUtil.verifyCompareResult(inquiryBill, operateName);
        if ("false".equals(compareResult.get("succed"))) {
            view.showMessage(compareResult.get("message").toString());
            return;
        } else {
            if ("true".equals(compareResult.get("succed"))) {
                // A one-element array lets the lambda store the id. When several audited compare
                // bills match, the last id in the data set's id order is kept.
                Long[] pkId = new Long[1];
                DataSet dataSet = QueryServiceHelper.queryDataSet("SouInquiryList", "sou_compare", "id", new QFilter[]{new QFilter("inquiryno", "=", inquiryBill.getString("billno")).and("billstatus", "=", BillStatusEnum.AUDIT.getVal())}, "id");
                // Works like try-with-resources: the data set is closed on every path, and if
                // iteration threw, a failure while closing is added as suppressed instead of
                // hiding the first error.
                Throwable e = null;
                try {
                    dataSet.forEach((row) -> {
                        pkId[0] = row.getLong("id");
                    });
                } catch (Throwable t) {
                    e = t;
                    throw t;
                } finally {
                    if (dataSet != null) {
                        if (e != null) {
                            try {
                                dataSet.close();
                            } catch (Throwable t) {
                                e.addSuppressed(t);
                            }
                        } else {
                            dataSet.close();
                        }
                    }
                }
                // No audited compare bill for this inquiry number gives a message instead of an
                // empty form.
                if (pkId[0] == null) {
                    String billNameByBillEntity = SouCommonUtil.getBillNameByBillEntity("sou_compare");
                    view.showMessage(MessageFormat.format(ResManager.loadKDString("不存在此询价单的{0}。", "SouInquiryEdit_9", "scm-sou-formplugin", new Object[0]), billNameByBillEntity));
                } else {
                    // The compare bill opens in edit status in a new main tab.
                    BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam("sou_compare", ShowType.MainNewTabPage, OperationStatus.EDIT, pkId[0], null, null);
                    view.showForm(showParam);
                }
            }
        }
    }

    private void openDealPage(String pageKey, String actionId, ShowType showType) {
        Map<String, Object> paramMap = new HashMap<>();
        // Every child form receives the inquiry primary key and number. actionId becomes the
        // close-callback id that closedCallBack matches to reload the bill.
        paramMap.put("inquiryBillId", this.getModel().getDataEntity().getPkValue());
        paramMap.put("inquiryno", this.getModel().getValue("billno"));
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId), showType));
    }

    /**
     * 校验比价单是否能够点击比价操作
     *
     * @return 校验未通过时返回true
     */
    private boolean validateCompare() {
        // Each failing check shows its own message before returning true, so the caller only needs
        // to stop. Checks run in order: permissions, record exists, audited, business status,
        // quotes, deadline.
        IDataModel model = this.getModel();
        long pkId = (long) model.getValue("id");

        // 校验操作权限
        List<String> errMsgList = new ArrayList<>();
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_inquiry")) {
            errMsgList.add(ResManager.loadKDString("没有“询价单”的“查询”权限。", "SouInquiryEdit_26", "scm-sou-formplugin", new Object[0]));
        }
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_quote")) {
            errMsgList.add(ResManager.loadKDString("没有“报价查询”的“查询”权限。", "SouInquiryEdit_21", "scm-sou-formplugin", new Object[0]));
        }
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_comparetool")) {
            String billNameByBillEntity = SouCommonUtil.getBillNameByBillEntity("sou_comparetool");
            errMsgList.add(MessageFormat.format(ResManager.loadKDString("没有“{0}”的“查询”权限。", "SouInquiryEdit_25", "scm-sou-formplugin", new Object[0]), billNameByBillEntity));
        }
        // All missing view permissions are reported together in one error, not one at a time.
        if (!errMsgList.isEmpty()) {
            this.getView().showErrorNotification(String.join("，", errMsgList));
            return true;
        }

        DynamicObject info = QueryServiceHelper.queryOne("sou_inquiry", "enddate,opentype,billstatus,bizstatus", new QFilter[]{new QFilter("id", "=", pkId)});
        // The bill must exist in the database; a bill that was never saved ends here.
        if (info == null) {
            String billNameByBillEntity = SouCommonUtil.getBillNameByBillEntity("sou_compare");
            this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("不存在此询价单的{0}。", "SouInquiryEdit_9", "scm-sou-formplugin", new Object[0]), billNameByBillEntity));
            return true;
        }
        DynamicObject dataEntity = model.getDataEntity();
        // The number is wrapped in a list because the quote lookup below accepts several bill
        // numbers.
        List<String> billnos = new ArrayList<>();
        billnos.add(dataEntity.getString("billno"));

        String billStatus = info.getString("billstatus");
        String bizStatus = info.getString("bizstatus");
        Object openType = info.get("opentype");
        Date enddate = info.getDate("enddate");
        String operateName = SouCommonUtil.getOperateName("sou_inquiry", "compare", "");
        // Anything but billstatus "C" counts as not audited, as the message says.
        if (!"C".equals(billStatus)) {
            this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("询价单未审核，不能进行{0}。", "SouInquiryEdit_11", "scm-sou-formplugin", new Object[0]), operateName));
            return true;
        }

        switch (bizStatus) {
            case "E": {
                this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("项目已终止，无法{0}。", "SouInquiryEdit_14", "scm-sou-formplugin", new Object[0]), operateName));
                return true;
            }
            // Statuses "C" and "D" both mean an audited compare bill already exists, so comparing
            // again is refused.
            case "C":
            case "D": {
                String billName = SouCommonUtil.getBillNameByBillEntity("sou_compare");
                this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("已生成已审核的{0}，无法{1}。", "SouInquiryEdit_13", "scm-sou-formplugin", new Object[0]), billName, operateName));
                return true;
            }
            case "A": {
                this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("询价单未开标，不能进行{0}。", "SouInquiryEdit_12", "scm-sou-formplugin", new Object[0]), operateName));
                return true;
            }
            // Statuses not listed above reach two more checks. The missing-quote check applies
            // only to VISIBLE_AUTOOPEN. Then a future end date blocks, for example status "B" with
            // an end date tomorrow.
            default:
                // 判断是否有报价
                if (InquiryUtil.getQuoteBillByInquiryBillNo(billnos).length == 0 && SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal().equals(openType)) {
                    this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("没有供应商报价，无法{0}。", "SouInquiryEdit_10", "scm-sou-formplugin", new Object[0]), operateName));
                    return true;
                }

                if (enddate != null && enddate.after(new Date())) {
                    this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("报价截止时间未到，无法{0}。", "SouInquiryEdit_4", "scm-sou-formplugin", new Object[0]), operateName));
                    return true;
                }
        }
        return false;
    }

    /**
     * 点击按钮时，根据标识进行相应操作
     *
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operate = ((AbstractOperate) args.getSource()).getOperateKey();
        // 保存操作前
        if ("save".equals(operate)) {
            // An unset creator means the bill has not been saved before. Then create time and
            // creator are stamped before the save runs, and later saves leave them alone.
            if (null == this.getModel().getValue("creator")) {
                this.getModel().setValue("createtime", new Date());
                this.getModel().setValue("creator_id", RequestContext.get().getUserId());
            }
        }
        if ("quote".equals(operate)) {
            // 供应商报价
            ((AbstractOperate) args.getSource()).getOption().setVariableValue("quote_source", "sou");
            // The remote check receives the inquiry id and null. A "false" result cancels the
            // operation and shows the service's message as a tip.
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "quo", "IQuoInquiryService", "verifyQuote", new Object[]{this.getModel().getValue("id"), null});
            if ("false".equals(result.get("succed"))) {
                this.getView().showTipNotification(result.get("message").toString());
                args.setCancel(true);
                return;
            }
        } else if ("replenishsupplier".equals(operate)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String bizStatus = dataEntity.getString("bizstatus");
            String errorInfo = null;
            // Suppliers may only be added while bizstatus is "A"; any other status cancels the
            // operation with an error.
            if (!("A".equals(bizStatus))) {
                errorInfo = ResManager.loadKDString("项目状态不是待报价，不允许补充供应商", "QuoInquiryUtil_3", "scm-quo-common", new Object[0]);
                this.getView().showErrorNotification(errorInfo);
                args.setCancel(true);
            }
        }
    }

    /**
     * 重新加载并刷新
     */
    private void reloadAndUpdate() {
        // Loading by primary key replaces the page's data with the saved bill, dropping unsaved
        // edits, and updateView then redraws every control.
        BillModel model = (BillModel) getModel();
        model.load(model.getPKValue());
        getView().updateView();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Copy clearing runs whether or not the copy succeeded; every other case needs a
        // successful result.
        super.afterDoOperation(e);
        String operate = ((AbstractOperate) e.getSource()).getOperateKey();
        if ("copy".equals(operate)) {
            clearData();
        }
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            switch (operate) {
                case "alertdate":
                    // 调整截止日期
                    alertDate();
                    reloadAndUpdate();
                    break;
                case "compare":
                    // 比较工具
                    if (validateCompare()) {
                        return;
                    }
                    compareTool();
                    break;
                case "compareresult":
                    // 比价结果
                    String operateName = ((AbstractOperate) e.getSource()).getOperateName().getLocaleValue();
                    compareResult(operateName);
                    break;
                case "turns":
                    // 轮次报价
                    reloadAndUpdate();
                    turnsQuote();
                    break;
                case "terminate":
                    terminate();
                    break;
                case "mytrackdown":
                    trackDown();
                    break;
                case "save":
                    // After saving, the cache is updated and only the pl_otherinfo panel is
                    // redrawn, not the whole view.
                    this.getModel().updateCache();
                    this.getView().updateView("pl_otherinfo");
                    break;
                case "audit": {
                    // After audit, each supplier row's participation status is recomputed from its
                    // deadline and current status, and then the whole view is redrawn.
                    DynamicObjectCollection supplierEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    if (supplierEntrys != null) {
                        supplierEntrys.forEach(row -> {
                            InquirySupParticipateUtils.setSupProStatus(row, row.getDate("deadline"), "supplierbizstatus", row.getString("supplierbizstatus"));
                        });
                    }
                    this.getView().updateView();
                    break;
                }
                case "replenishsupplier": {
                    // 补充供应商表单
                    DynamicObject inquiryObj = this.getModel().getDataEntity(true);
                    DynamicObjectCollection entryentity = inquiryObj.getDynamicObjectCollection("entryentity");
                    // Only rows from the current round are passed on. For example, with turns "2",
                    // suppliers that took part only in round 1 are left out of both id sets.
                    Set<Long> supplierIds = new HashSet<>(entryentity.size());
                    Set<Long> bizpartnerIds = new HashSet<>(entryentity.size());
                    for (DynamicObject row : entryentity) {
                        if (StringUtils.equals(row.getString("entryturns"), inquiryObj.getString("turns"))) {
                            supplierIds.add(row.getLong("supplier_id"));
                            bizpartnerIds.add(row.getLong("supplier.bizpartner.id"));
                        }
                    }
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("supplierIds", supplierIds);
                    paramMap.put("bizpartnerIds", bizpartnerIds);
                    paramMap.put("org", inquiryObj.getLong("org.id"));
                    paramMap.put("billid", inquiryObj.getPkValue());
                    // The modal receives the current-round supplier and partner ids, the org id
                    // and the bill id. replenishAction reloads the bill when it closes.
                    this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("sou_inquirysupplier", paramMap, new CloseCallBack(this, "replenishAction"), ShowType.Modal));
                    break;
                }
                case "openbid": {
                    // Redraws the bill after a successful open-bid operation.
                    this.getView().updateView();
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opKey = evt.getOperationKey();
        switch (opKey) {
            case "openbid": {
                // 开标后刷新单据数据
                this.getView().invokeOperation("refresh");
            }
            // Updates the model cache and redraws only the pl_otherinfo panel.
            case "submit": {
                this.getModel().updateCache();
                this.getView().updateView("pl_otherinfo");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        IDataModel dataModel = this.getModel();
        Object value = null;
        switch (name) {
            //联系人处理
            case "supcontacter":
                value = dataModel.getValue(name);
                // Contact details are copied only when the new value is a loaded base-data object;
                // clearing the field does nothing here.
                if (value instanceof DynamicObject) {
                    SouContactChangeUtil.ContactChange(dataModel, (DynamicObject) value);
                }
                break;
            case "supscope":
                // 供应商范围处理
                value = dataModel.getValue(name);
                // Switching the supplier scope to "1" deletes every supplier row; other scope
                // values keep them.
                if (value != null && "1".equals(value.toString())) {
                    dataModel.deleteEntryData("entryentity");
                }
                break;
            case "person":
                value = dataModel.getValue(name);
                SouCommonUtil.changePerson(value, dataModel);
                break;
            case "operator":
                value = dataModel.getValue(name);
                SouCommonUtil.changeOperator(value, dataModel);
                break;
            // A change of currency or rate table only resets the rate date from the create time;
            // no rate is fetched here.
            case "curr":
            case "exchtype":
                // 汇率
                setExChangeRate();
                break;
            case "totalinquiry": {
                // Each non-null new value rebuilds the adopt-rule list. When packaged inquiry is
                // turned off while adoptrule is "3" or "4", it falls back to "1". For example,
                // unticking it with rule "4" sets "1" and hides items 3 and 4.
                ChangeData[] changeSet = e.getChangeSet();
                for (int i = 0; i < changeSet.length; i++) {
                    if (changeSet[i].getNewValue() != null) {
                        setAdoptRuleItem((Boolean) changeSet[i].getNewValue());
                        if (!(boolean) changeSet[i].getNewValue() && ("3".equals(this.getModel().getValue("adoptrule")) || "4".equals(this.getModel().getValue("adoptrule")))) {
                            this.getModel().setValue("adoptrule", "1");
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 设置 中标规则 项
     *
     * @param totalinquiry 是否打包询报价
     */
    private void setAdoptRuleItem(boolean totalinquiry) {
        // The full item list comes from the adoptrule property's metadata, so the control is
        // rebuilt from the defined items and not from what it currently shows.
        Object adoptrule = this.getModel().getDataEntity(true).getDataEntityType().getProperties().get("adoptrule");
        List<ValueMapItem> comboItems = ((ComboProp) adoptrule).getComboItems();
        ComboEdit adoptruleEdit = (ComboEdit) this.getView().getControl("adoptrule");
        List<ComboItem> items = new ArrayList<>(4);
        for (ValueMapItem comboItem : comboItems) {
            ComboItem item = new ComboItem();
            item.setCaption(comboItem.getName());
            // Without packaged inquiry, items "3" and "4" are skipped; all other items keep the
            // metadata order.
            if (!totalinquiry && ("3".equals(comboItem.getValue()) || "4".equals(comboItem.getValue()))) {
                continue;
            }
            item.setId(comboItem.getValue());
            item.setValue(comboItem.getValue());
            items.add(item);
        }
        adoptruleEdit.setComboItems(items);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only close callbacks from the forms this plugin opened trigger a reload; any other
        // action id goes straight to clearing the changed flag.
        String actionId = closedCallBackEvent.getActionId();
        IFormView view = this.getView();
        BillModel model = (BillModel) getModel();
        switch (actionId) {
            case "inquiryTerminateAtionId":
            case "compareToolAtionId":
            case "alertDateAction":
            case "turnsQuoteAction":
            case "replenishAction":
                // The child forms save their own changes, so the bill is reloaded from the
                // database and then redrawn.
                model.load(model.getPKValue());
                // 编辑操作提交，刷新界面
                view.updateView();
                break;
            default:
                break;
        }
        // Runs for every callback, so reloading or returning from a child form never leaves the
        // page marked as changed.
        model.setDataChanged(false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the compare-tool confirm is handled, and only a Yes answer opens the tool; No
        // simply closes the box.
        if (StringUtils.equals(CONFIRMCOMPARE_ACTIONID, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.openDealPage("sou_comparetool", "compareToolAtionId", ShowType.MainNewTabPage);
            }
        }
    }

    protected void setSupplier(Object[] supplierIdS) {
        // New rows are inserted starting at the current row. rowIndex moves up by one per id, so
        // the rows keep the array's order; for example, current row 2 with ids [a, b] inserts at 2
        // and then 3.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        IDataEntityProperty dataEntityProperty = this.getModel().getProperty("entryentity");
        int rowIndex = currentRowIndex;
        for (Object supplierId : supplierIdS) {
            int insertIndex = this.getModel().insertEntryRow(dataEntityProperty.getName(), rowIndex);
            this.getModel().setValue("supplier", supplierId, insertIndex);
            rowIndex++;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Before binding, supplier rows are sorted by round, and then each row's participation
        // status is recomputed, so both lists and statuses show up to date.
        DynamicObjectCollection supplierEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (supplierEntrys != null) {
            supplierEntrys.sort((a, b) -> {
                try {
                    String aturns = a.getString("entryturns");
                    String bturns = b.getString("entryturns");
                    if (StringUtils.isNotBlank(aturns) && StringUtils.isNotBlank(bturns)) {
                        // Rounds are compared as numbers, so "10" sorts after "2". A row with a
                        // blank round sorts after a row that has one.
                        Integer turns1 = Integer.valueOf(aturns);
                        Integer turns2 = Integer.valueOf(bturns);
                        int result = turns1.compareTo(turns2);
                        if (result > 0) {
                            return 1;
                        } else if (result < 0) {
                            return -1;
                        }
                        return 0;
                    }
                    if (StringUtils.isBlank(aturns) && StringUtils.isNotBlank(bturns)) {
                        return 1;
                    }
                    return -1;

                } catch (NumberFormatException ex) {
                    this.log.error("entryturns NumberFormatException:", ex);
                    return 0;
                }
            });

            // Status is recomputed for every row from its deadline and current supplierbizstatus,
            // the same call used after audit.
            supplierEntrys.forEach(row -> {
                InquirySupParticipateUtils.setSupProStatus(row, row.getDate("deadline"), "supplierbizstatus", row.getString("supplierbizstatus"));
            });
        }
    }

    public void afterImportData(ImportDataEventArgs e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        // Units are filled only when the entity has a material entry. A row is filled only when
        // its unit is missing, the bill has an org and the row has a material.
        if (properties.containsKey("materialentry")) {
            DynamicObjectCollection billentrys = (DynamicObjectCollection) this.getModel().getValue("materialentry");
            for (int i = 0; i < billentrys.size(); i++) {
                DynamicObject unitDyn = billentrys.get(i).getDynamicObject("unit");
                if (unitDyn == null && null != this.getModel().getDataEntity().getDynamicObject("org") && null != billentrys.get(i).getDynamicObject("material")) {
                    // MaterialUtil sets the unit of row i from its material's default unit, so
                    // imported rows without units still get one.
                    MaterialUtil.materialChanged(this.getModel(), "unit", billentrys.get(i).getDynamicObject("material"), "unit", i);
                }
            }
        }

        // Exchange-rate fields are completed after the rows, using the same data entity read at
        // the start.
        dealExrate(dataEntity, this.getModel());
    }

    /**
     * 导入后补全汇率表、汇率日期、汇率和换算方式
     */
    private void dealExrate(DynamicObject dataEntity, IDataModel model) {
        Long locCurr = dataEntity.getLong("loccurr.id");
        Long curr = dataEntity.getLong("curr.id");
        long rateTableId = dataEntity.getLong("exchtype.id");

        // A missing rate table is taken from the org's company. The result may be 0 when no
        // company or accounting info is found, and it is written back even then.
        if (rateTableId == 0L) {
            rateTableId = getRateTableIdByOrg(dataEntity.getLong("org.id"));
            model.setValue("exchtype_id", rateTableId);
        }

        Date exrateDate = dataEntity.getDate("ratedate");
        // A missing rate date becomes the current server time and is written to the model.
        if (Objects.isNull(exrateDate)) {
            exrateDate = TimeServiceHelper.now();
            model.setValue("ratedate", exrateDate);
        }

        BigDecimal exchrate = dataEntity.getBigDecimal("exchrate");
        String quotation;
        // The rate falls back to 1 with quotation "0" in three cases: either currency is unset (id
        // 0), or both currencies are the same. For example, if the local and transaction currency
        // are both the same id, the rate is 1. A positive imported rate is kept as it is.
        // Otherwise the rate and quote direction come from the rate table for the rate date.
        if (locCurr == 0L || curr == 0L || locCurr.equals(curr)) {
            exchrate = BigDecimal.ONE;
            quotation = "0";
        } else if (exchrate.compareTo(BigDecimal.ZERO) > 0) {
            return;
        } else {
            // The rate and quote direction come from the currency pair, rate table and rate date;
            // a true quoteType is stored as quotation "1", false as "0".
            Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(locCurr, curr, rateTableId, exrateDate);
            exchrate = (BigDecimal) exchangeRateMap.get("exchangeRate");
            quotation = ((Boolean) exchangeRateMap.get("quoteType")).booleanValue() ? "1" : "0";
        }
        // Written through the model so both fields fire their change handling like user edits.
        this.getModel().setValue("exchrate", exchrate);
        this.getModel().setValue("quotation", quotation);
    }

    private Long getRateTableIdByOrg(long orgId) {
        long exchangeTableId = 0L;
        // The org is first resolved to its company, and the company's base accounting info
        // supplies the rate table.
        Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByOrg(Long.valueOf(orgId), Boolean.FALSE, Boolean.TRUE);
        // 0 is returned when no company is found; dealExrate still stores that 0 as the table id.
        if (companyMap == null || companyMap.size() == 0) {
            return exchangeTableId;
        }
        Map<String, Long> baseAccountingInfo = BaseDataServiceHelper.getBaseAccountingInfo((Long) companyMap.get("id"));
        // A company without base accounting info also gives 0.
        if (baseAccountingInfo == null || baseAccountingInfo.size() == 0) {
            return exchangeTableId;
        }
        exchangeTableId = baseAccountingInfo.get("exchangeRateTableID").longValue();
        return exchangeTableId;
    }
}
