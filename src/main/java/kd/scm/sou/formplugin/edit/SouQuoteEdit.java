/*
 * Drives the quote bill edit form on top of a multi-currency base plugin, with "materialentry" as
 * the entry the base class works on. Opening an existing bill is cancelled unless the bill passes
 * the effective-quote filter. Every field change runs the shared currency calculator, and quote
 * currency or supplier changes then refresh totals or reload supplier-derived data. The
 * "batchfill" operation validates the selection and either fills at once or asks first, and the
 * confirmation callback validates again before filling. The supplier and contacter lookups are
 * narrowed by the linked inquiry bill and by the chosen supplier's business partner.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.parent.AbstractMultCurrencyPlugin;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.cal.Cal4MultCurrencyObj;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.sou.common.SouPermUtil;
import kd.scm.soucore.entity.QuoteMaterialBatchInfo;
import kd.scm.soucore.entity.ValidateInfo;
import kd.scm.soucore.helper.QuoteAutoFillServiceHelper;
import kd.scm.soucore.helper.QuoteBatchFillQuoteInfoHelper;
import kd.sdk.scm.quo.extpoint.IQuoInquiryVerify;

/**
 * @Description 报价单插件
 */
public class SouQuoteEdit extends AbstractMultCurrencyPlugin {
    /**
     * Number of totals changeQuoteCurr expects back from calAndGetSum: index 0 goes to sumtax, 1
     * to sumamount and the last to sumtaxamount.
     */
    private static final int ARRAY_LENGTH = 3;
    /**
     * Shared by all property changes; its needChange flag is turned off around proChanged, so the
     * values proChanged sets, which re-enter propertyChanged, skip a second, nested recalculation.
     */
    private MultCurrencyCalImpl currCal = new MultCurrencyCalImpl();
    /**
     * Used only by changeQuoteCurr for totals; batchFillQuoteRow creates its own calculator
     * instead.
     */
    private Cal4MultCurrencyObj obj = new Cal4MultCurrencyObj();

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object param = e.getSource();
        if (param instanceof BillShowParameter) {
            Object pkId = ((BillShowParameter) param).getPkId();
            if (pkId != null) {
                QFilter qFilter = SouPermUtil.getEffectiveQuoteFilter();
                // Reads at most one sou_quote row by the opened primary key, then applies the
                // effective-quote filter in memory as an algo expression; both data sets are
                // closed by the try block. The key goes through String to Long, so a non-numeric
                // key throws here.
                try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_quote",
                        "origin,billstatus,opentype,bizstatus",
                        new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(String.valueOf(pkId)))}, null, 1);
                     DataSet filter = rows.filter(qFilter.tryConvertToAlgoExpression());) {
                    // A count of zero covers both a key with no bill and a bill rejected by the
                    // filter; either way the open is cancelled.
                    int origin = filter.count("origin", true);
                    if (origin == 0) {
                        e.setCancel(true);
                        e.setCancelMessage(ResManager.loadKDString("询价单未开标，不能查看当前报价单。", "SouQuoteEdit_2", "scm-sou-formplugin"));
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
                String propertyName = e.getProperty().getName();
                IDataModel model = this.getModel();
                ChangeData supplierData = null;
                // The property name is the same for every change in the set, so the steps below
                // run once per changed row.
                for (ChangeData changeData : e.getChangeSet()) {
                    int rowIndex = changeData.getRowIndex();
                    int currentRowIndex = model.getEntryCurrentRowIndex(this.getEntryEntity());
                    // A negative row index skips this; for an entry row that is not the focused
                    // one (for example row 3 changed while row 0 is focused), that row is selected
                    // in the grid as well.
                    if ((rowIndex >= 0) && (currentRowIndex != rowIndex)
                            && this.getEntryEntity().equals(changeData.getDataEntity().getDataEntityType().getName())) {
                        EntryGrid grid = this.getControl(this.getEntryEntity());
                        grid.selectRows(rowIndex, true);
                    }
                    if (currCal.isNeedChange()) {
                        currCal.needChange(false);
                        currCal.proChanged(this.getModel(), this.getEntryEntity(), e.getProperty().getName());
                        currCal.needChange(true);
                    }
                    // For quotecurr, changeQuoteCurr runs once per changed row; for supplier only
                    // the change data is kept, so with several rows the last one wins.
                    switch (propertyName) {
                        case "quotecurr":
                            changeQuoteCurr(e);
                            break;
                        case "supplier":
                            supplierData = changeData;
                            break;
                        default:
                            break;
                    }
                }
                // Supplier handling is deferred until after the loop so it runs once, for the last
                // supplier change only.
                if (StringUtils.equals(propertyName, "supplier")) {
                    if (supplierData != null) {
                        this.changeSupplier(supplierData);
                        this.getView().updateView();
                    }
                }

    }

    @Override
    public void initialize() {
        // Puts "false" under this page-cache key before the form loads; the key is read by the
        // platform, not by this class.
        getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // A failed validation shows a tip and stops; no message means fill now; a message means
        // ask with OK/Cancel, and confirmCallBack handles the answer under the id
        // "batchFillQuoteRow". The operation itself is not cancelled in any branch.
        if ("batchfill".equals(operateKey)) {
            //批量填写
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            ValidateInfo<QuoteMaterialBatchInfo> validateInfo = QuoteBatchFillQuoteInfoHelper.
                    validateBatchFillQuoteInfo(model, (EntryGrid) this.getView().getControl("materialentry"),
                            "materialentry");
            if (!validateInfo.isSuccess()) {
                this.getView().showTipNotification(validateInfo.getMessageInfo());
                return;
            } else if (validateInfo.getMessage().isEmpty()) {
                batchFillQuoteRow(validateInfo.getData());
            } else {
                this.getView().showConfirm(validateInfo.getMessageInfo(), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("batchFillQuoteRow"));
            }

        }
    }

    /**
     * 批量填充选中行并重算报价单
     *
     * @param data
     */
    private void batchFillQuoteRow(QuoteMaterialBatchInfo data) {
        // A null result from validation fills nothing.
        if (data != null) {
            DynamicObject referenceRow = data.getReferenceRow();
            // The field list is taken from the reference row and then copied to the selected rows
            // of "materialentry".
            List<IDataEntityProperty> iDataEntityProperties = //收集报价单需填写的字段
                    QuoteBatchFillQuoteInfoHelper.collectBatchFillQuoteInfoProperties(referenceRow, true);

            //批量填充选中行数据
            QuoteBatchFillQuoteInfoHelper.batchFillQuoteInfo(this.getModel(), iDataEntityProperties, "materialentry",
                    data, "");
            //重算报价单
            DynamicObject quobill = this.getModel().getDataEntity(true);
            // A fresh calculator rather than the obj field.
            Cal4MultCurrencyObj cal4MultCurrencyObj = new Cal4MultCurrencyObj();
            cal4MultCurrencyObj.reCalBill(quobill, "materialentry");
            // Costs are recalculated after reCalBill, so they use the amounts it just produced.
            Cal4MultCurrencyObj.calCost(quobill, "materialentry");//重算成本
            // The focused row is read before updateView and selected again afterwards, so it stays
            // selected after the refresh.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("materialentry");
            this.getView().updateView();
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("materialentry");
            entryGrid.selectRows(currentRowIndex);
        }
    }

    /**
     * 变更供应商事件
     *
     * @param changeData
     */
    private void changeSupplier(ChangeData changeData) {
        // Wraps the single quote bill for autoFillLastPriceMap, which takes a list.
        List<DynamicObject> bills = new ArrayList<>(1);
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        // Clearing the supplier skips all loading, but the contacter below is still cleared.
        if (newValue != null) {
            List<Long> supIdList = new ArrayList<>();
            supIdList.add(newValue.getLong("id"));
            this.getModel().getDataEntity().set("bizpartner", newValue.getDynamicObject("bizpartner")); // 商务伙伴取自供应商

            // The inquiry is matched on billno equal to the quote's inquiryno; if none matches,
            // the array is empty and the autofill map is built from an empty list.
            QFilter qFilter = new QFilter("billno", QCP.equals, this.getModel().getValue("inquiryno"));
            DynamicObject[] inquiries = BusinessDataServiceHelper.load("sou_inquiry",
                    "billno,isautofillprice,turns,materialentry.newestturns", new QFilter[]{qFilter});

            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            bills.add(dataEntity);
            // 获取轮次信息
            BillPushAssistUtil.processTurnsCountInfo("sou_inquiry", new DynamicObject[]{dataEntity},
                    dataEntity.getString("inquiryno"), supIdList);

            // The map built from the loaded inquiries drives which last prices are filled into
            // this bill for the new supplier id.
            Map<String, String> autoBillNoMap = QuoteAutoFillServiceHelper.getAutoFillNoMap(Arrays.asList(inquiries));
            QuoteAutoFillServiceHelper.autoFillLastPriceMap(bills, autoBillNoMap, newValue.getLong("id"));

        }
        // Runs for every supplier change, including a change to empty, because contacterF7Select
        // only offers contacts of the current supplier's business partner.
        this.getModel().setValue("contacter", null);
        this.getView().updateView();
    }

    /**
     * 变更报价币种
     *
     * @param e
     */
    private void changeQuoteCurr(PropertyChangedArgs e) {
        // The base class handling runs only for quote currency changes, and before the totals are
        // summed.
        super.propertyChanged(e);
        DynamicObject bill = this.getModel().getDataEntity(true);
        // Only a three-element result is applied; a null or differently sized array leaves the
        // header totals unchanged.
        BigDecimal[] sum = obj.calAndGetSum(bill, this.getEntryEntity(), "exrate", "entryquotation");
        if (sum != null && sum.length == ARRAY_LENGTH) {
            this.getModel().setValue("sumtax", sum[0]);
            this.getModel().setValue("sumamount", sum[1]);
            this.getModel().setValue("sumtaxamount", sum[sum.length - 1]);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both lookups route to beforeF7Select; a control missing from the form is skipped.
        BasedataEdit contacter = this.getControl("contacter");
        BasedataEdit supplier = this.getControl("supplier");
        if (contacter != null) {
            contacter.addBeforeF7SelectListener(this::beforeF7Select);
        }
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this::beforeF7Select);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The field name is read before the base class handling runs.
        String field = e.getProperty().getName();
        super.beforeF7Select(e);
        switch (field) {
            case "contacter":
                contacterF7Select(e);
                break;
            case "supplier":
                // The supplier group standard is applied to the list first, then the inquiry-based
                // supplier filter is added.
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                GroupStandardUtil.getSupplierGroupStandard(showParameter);
                supplierF7Select(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Only Yes on this callback id acts; Cancel does nothing. Validation runs again because
        // the selection may have changed while the dialog was open.
        if ("batchFillQuoteRow".equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            //批量填写选中行
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            ValidateInfo<QuoteMaterialBatchInfo> validateInfo = QuoteBatchFillQuoteInfoHelper.
                    validateBatchFillQuoteInfo(model, (EntryGrid) this.getView().getControl("materialentry"),
                            "materialentry");
            if (!validateInfo.isSuccess()) {
                this.getView().showTipNotification(validateInfo.getMessageInfo());
            }else {
                batchFillQuoteRow(validateInfo.getData());
            }
        }
    }

    /**
     * 供应商F7选择
     *
     * @param e
     */
    private void supplierF7Select(BeforeF7SelectEvent e) {
        QFilter qFilter = new QFilter("billno", QCP.equals, this.getModel().getValue("inquiryno"));
        // Loads the entry fields getQuoMaxEntry and isRemove need, such as supentrystatus and
        // deadline.
        DynamicObject[] inquiries = BusinessDataServiceHelper.load("sou_inquiry",
                "billno,isautofillprice,turns,supscope,entryentity.supplier,entryentity.supentrystatus,"
                        + "entryentity.supplierbizstatus,entryentity.canshow,entryentity.entryturns,"
                        + "entryentity.deadline",
                new QFilter[]{qFilter});
        // No inquiry, or a null id list, adds no filter. An empty id list matches no supplier.
        if (inquiries.length > 0) {
            // Only the first inquiry found is used.
            List<Long> supplierIds = getAbleSupplierIds(inquiries[0]);
            if (supplierIds != null) {
                e.getCustomQFilters().add(new QFilter("id", QCP.in,
                        supplierIds.isEmpty() ? Collections.singletonList(-1L) : supplierIds));
            }
        }
    }

    /**
     * 联系人F7选择
     *
     * @param e
     */
    private void contacterF7Select(BeforeF7SelectEvent e) {


        // Without a supplier the lookup is cancelled, since there is no business partner to filter
        // contacts by.
        DynamicObject supplier = this.getModel().getDataEntity().getDynamicObject("supplier");
        if (supplier == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择供应商。", "SouQuoteEdit_1", "scm-sou-formplugin"));
            e.setCancel(true);
            return;
        }
        List<QFilter> customQFilters = e.getCustomQFilters();
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Passes isPurchaser "true" to the contact list form.
        formShowParameter.setCustomParam("isPurchaser", "true");
        // 仅显示供应商下联系人
        long bizpartner = supplier.getLong("bizpartner_id");
        // A supplier with no business partner reads as 0, which is replaced by -1 so the list is
        // not filtered to contacts whose business partner is 0.
        QFilter qFilter = new QFilter("bizpartner", QCP.equals, bizpartner != 0L ? bizpartner : -1L);
        customQFilters.add(qFilter);
    }

    /**
     * 获取可以报价的供应商
     *
     * @param bill
     * @return
     */
    private List<Long> getAbleSupplierIds(DynamicObject bill) {
        // A null bill returns an empty list, which the caller turns into a filter that lets no
        // supplier be chosen.
        if (bill == null) {
            return Collections.emptyList();
        }
        String turns = bill.getString("turns");
        String supscope = bill.getString("supscope");
        // supscope "1" together with turns "1" returns null, which the caller treats as
        // no restriction.
        if ("1".equals(supscope) && "1".equals(turns)) {
            return null;
        } else {
            // The anonymous class adds no methods, so the interface's default getQuoMaxEntry is
            // used.
            IQuoInquiryVerify iQuoInquiryVerify = new IQuoInquiryVerify() {
            };

            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            Set<Long> set = new HashSet<>();
            // Distinct supplier ids from the inquiry entries; a supplier on several rows counts
            // once.
            entryentity.stream().forEach(row -> set.add(row.getLong("supplier_id")));

            Map<String, DynamicObject> entryTrunsMap = new HashMap<>();
            // Fills entryTrunsMap with one entry per supplier, keyed by the supplier id as a
            // string, which is how the loop below looks them up.
            iQuoInquiryVerify.getQuoMaxEntry(bill, Arrays.asList(set.toArray(new Long[0])), entryTrunsMap);
            Iterator<Long> iterator = set.iterator();

            while (iterator.hasNext()) {
                Long aLong = iterator.next();
                // A supplier with no mapped entry is kept.
                DynamicObject entry = entryTrunsMap.get(String.valueOf(aLong));
                if (entry != null) {
                    boolean flag = isRemove(entry);
                    if (flag) {
                        iterator.remove();
                    }
                }
            }

            // If every supplier was removed, the list is empty and the caller lets no supplier
            // be chosen.
            return Arrays.asList(set.toArray(new Long[0]));
        }
    }

    /**
     * 判断是否移除
     *
     * @param entry
     * @return
     */
    private boolean isRemove(DynamicObject entry) {
        // A supplier is removed if its status is not-quoted, if its entry has no deadline, or if
        // the deadline has passed. Example: a quoted supplier whose deadline was yesterday is
        // removed, and one whose deadline is tomorrow stays.
        if (SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal().equals(entry.getString("supentrystatus"))) {
            return true;
        }
        Object enddate = entry.get("deadline");
        if (enddate == null) {
            return true;
        }
        return TimeServiceHelper.now().after((Date) enddate);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The visibility check runs after every data bind.
        setVisable();
    }

    /**
     * 首行物料状态为A、来源为2且单据状态为C的报价单，才显示反审核按钮
     */
    private void setVisable() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String origin = dataEntity.getString("origin");
        String billstatus = dataEntity.getString("billstatus");

        DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("materialentry");
        // With no material rows, the button's visibility is left as it is.
        if (materialentry.size() > 0) {
            DynamicObject row = materialentry.get(0);
            String entrystatus = row.getString("entrystatus");
            if ("A".equals(entrystatus)) {
                if ("2".equals(origin) && "C".equals(billstatus)) {
                    this.getView().setVisible(Boolean.TRUE, "quoteunaudit");
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operate = ((AbstractOperate) e.getSource()).getOperateKey();
        // Runs again after audit, because audit changes billstatus, which the check depends on.
        if ("audit".equals(operate)) {
            setVisable();
        }

    }

    @Override
    protected String getPreTag() {
        // No prefix is passed to the base class.
        return "";
    }

    @Override
    protected String getEntryEntity() {
        return "materialentry";
    }

    @Override
    protected long getTargetCurr() {
        // The target currency is the header currency, curr_id.
        return this.getModel().getDataEntity().getLong("curr_id");
    }

    @Override
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        // The new condition is ANDed with the existing predicate. A row is filled only if its
        // newestturns is empty or equals the header turns, and it has no ladder price rows.
        // Example: header turns "2", row newestturns "1": the row is skipped.
        DynamicObject entity = this.getModel().getDataEntity();
        String turns = entity.getString("turns");
        e.setPredicate(e.getPredicate().and(item -> {
            BeforeBatchFillEntryArgs.RowItem rowItem = (BeforeBatchFillEntryArgs.RowItem) item;
            int row = rowItem.getRow();
            DynamicObject materialentry = this.getModel().getEntryRowEntity("materialentry", row);
            String newestturns = materialentry.getString("newestturns");
            DynamicObjectCollection laddersubentry = materialentry.getDynamicObjectCollection("laddersubentry");
            return (("".equals(newestturns) || StringUtils.equals(turns, newestturns)) && laddersubentry.isEmpty());
        }));
    }
}
