/*
 * Drives a pop-up form for confirming the winning supplier of the sourcing bid named by the
 * bidBillId custom parameter. When the form is created, it queries the bid's quotation rows and
 * caches each supplier's quoted amount, plus the winning supplier and amount, in the page cache.
 * It then fills the title, amount, supplier and currency fields. Changing the supplier reloads the
 * amount from that cache, and the supplier picker is limited to suppliers that quoted. Confirm
 * first asks for approval when the chosen supplier has the QZGYS status; after the confirm
 * operation succeeds, confirmBid writes the decision onto the bid, saves it, returns isConfirmed
 * to the parent and closes.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.helper.platform.PlatFormEnvironmentHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.entity.QuoteWinInfo;
import kd.scm.sou.common.helper.OperateExecuteHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 寻源报价单、中标确认单交互窗口
 */
@SdkDeprecated
public class SouBidConfirmPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used both as the toolbar item key in beforeItemClick and as the operation key in
     * afterDoOperation, so the prompt and the follow-up write apply to the same action.
     */
    private static final String CONFIRM = "confirm";

    /**
     * Callback id linking the approval prompt shown in beforeItemClick to the handling in
     * confirmCallBack.
     */
    private static final String CONFIRMCALLBACK = "CONFIRMCALLBACK";


    @Override
    public void afterCreateNewData(EventObject e) {
        // A new form takes its default values entirely from the queried bid, including the cached
        // winning supplier and amount.
        bindData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The supplier picker and the toolbar both report back to this plugin: the picker to
        // beforeF7Select for filtering, the toolbar to beforeItemClick.
        BasedataEdit supplier = this.getControl("supplier");
        supplier.addBeforeF7SelectListener(this);
        Toolbar tb = this.getControl("toolbarap");
        tb.addItemClickListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        final String itemKey = evt.getItemKey();
        // Only a supplier with the QZGYS status interrupts the click; any other supplier, or none,
        // lets the confirm operation run directly.
        if (CONFIRM.equals(itemKey) && hasQZGYS()) {
            // The click is cancelled so the operation waits for the user's answer; confirmCallBack
            // invokes it on approval.
            evt.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("中标供应商为潜在供应商，不是正式供应商，后续无法下推单据，是否确认？",
                    "SouBidConfirmPlugin_1", "scm-sou-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CONFIRMCALLBACK));
        }
    }

    /**
     * 所选供应商是否为潜在供应商
     *
     * @return 是否潜在供应商
     */
    public boolean hasQZGYS() {
        DynamicObject supplierDyn = (DynamicObject) getModel().getValue("supplier");
        //供应商为空或不是潜在供应商，直接返回false
        if (null == supplierDyn || !"QZGYS".equals(supplierDyn.getString("supplier_status.number"))) {
            return false;
        }
        return true;
    }

    public void bindData() {
        DynamicObjectCollection quoBidBills = getSouBidBillForView();
        // With no quotation rows the form keeps all fields blank, and nothing is cached.
        if (quoBidBills == null || quoBidBills.isEmpty()) {
            return;
        }

        //缓存各供应商报价金额及中标供应商、中标金额
        cacheSupplierAndAmount(quoBidBills);

        //提取币种
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object curr = param.get("curr");

        // The title comes from the first row; every row carries the same bill name because the
        // query filters on one bill id.
        DynamicObject data = quoBidBills.get(0);
        IDataModel model = this.getModel();
        model.setValue("bidtitle", data.get("name"));
        // The page cache holds strings; if cacheSupplierAndAmount found no winner, these keys are
        // absent and the fields receive null.
        model.setValue("amount", this.getPageCache().get("minAmount"));
        model.setValue("supplier", this.getPageCache().get("minSupplier"));
        model.setValue("curr", curr);
    }

    /**
     * Fills two kinds of page-cache keys. Each quoting supplier's id maps to its quote amount as
     * plain text, which propertyChanged reads. minAmount and minSupplier hold the winner that
     * SouBidBillUtil picks under the "all" adoption type.
     */
    public void cacheSupplierAndAmount(DynamicObjectCollection quoBidBills) {
        if (quoBidBills.isEmpty()) {
            return;
        }
        // The quotation trend is taken from the first row only and passed to the winner selection
        // for all rows.
        String quotationtrend = quoBidBills.get(0).getString("quotationtrend");
        // 报价供应商
        final Set<Long> supplierSet = new HashSet<Long>();
        final IPageCache pageCache = this.getView().getPageCache();
        // Capacity is the row count divided by the default load factor, so filling the map does
        // not force a resize; insertion order is kept.
        final Map<String, String> tempMap = new LinkedHashMap<>((int) (quoBidBills.size() / 0.75));
        Map<String, QuoteWinInfo> windInfoMap = SouBidBillUtil.getSupQuoWinMapByAdoptType(
                quoBidBills, "all", supplierSet, quotationtrend,info -> {
                    String supplierId = info.getString("quotesupplier_id");
                    if(StringUtils.isEmpty(supplierId)){
                        return pageCache;
                    }
                    if(tempMap.containsKey(supplierId)){
                        return pageCache;
                    }
                    BigDecimal quoteamount = info.getBigDecimal("quoteamount");
                    // toPlainString avoids exponent notation such as 1E+3, so the cached text
                    // reads back as an ordinary number in the amount field.
                    tempMap.put(supplierId,  quoteamount.toPlainString());
                return pageCache;
        });
        if(tempMap.size()>0){
            pageCache.put(tempMap);
        }
        final QuoteWinInfo winInfo = windInfoMap.get("all");
        if(winInfo != null) {
            // A winner without a tax amount is cached as "0", so the amount field gets a number
            // instead of null.
            this.getPageCache().put("minAmount", winInfo.getTaxAmount() == null ? "0" : winInfo.getTaxAmount().toPlainString());
            this.getPageCache().put("minSupplier",String.valueOf(winInfo.getSupplierId()));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Any other operation key passes through unchanged.
        final String operateKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        if (operateKey.equals(CONFIRM)) {
            final OperationResult result = afterDoOperationEventArgs.getOperationResult();
            // confirmBid runs only after the confirm operation itself succeeded, so a failed
            // operation leaves the bid unchanged.
            if (result.isSuccess()) {
                confirmBid();
            }
        }
    }

    public void confirmBid() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject supplier = (DynamicObject) model.getValue("supplier");
        // A cleared supplier field stops here, before anything is loaded or saved.
        if (null == supplier) {
            view.showMessage(ResManager.loadKDString("请选择一个供应商。", "SouBidConfirmPlugin_0", "scm-sou-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object bidBillIdObj = param.get("bidBillId");
        // The bid is loaded as sou_bidbillcfm; the same primary key is reloaded later as
        // sou_bidbill for the backend save.
        DynamicObject bidCfm = BusinessDataServiceHelper.loadSingle(bidBillIdObj, "sou_bidbillcfm");
        final BigDecimal amount = CommonUtil.getBigDecimalPro(model.getValue("amount"));
        // The bid's total tax amount is read before any row changes; it is the divisor for
        // splitting the confirmed amount across material rows below.
        final BigDecimal sumTaxAmount = CommonUtil.getBigDecimalPro(bidCfm.get("sumtaxamount"));
        bidCfm.set("bidamount", amount);
        bidCfm.set("supplier", supplier.getPkValue());

        final String quotationtrend = bidCfm.getString("quotationtrend");
        boolean max = false;
        // For trend "3", profit is the confirmed amount minus the bid total; for any other trend
        // it is the bid total minus the amount. Example: with total 100 and amount 90, profit is
        // 10 in the second case and -10 in the first.
        if ("3".equals(quotationtrend)) {
            max = true;
        }
        if (max) {
            //中标利润
            bidCfm.set("bidprofit", amount.subtract(bidCfm.getBigDecimal("sumtaxamount")));
        } else {
            //中标利润
            bidCfm.set("bidprofit", bidCfm.getBigDecimal("sumtaxamount").subtract(amount));
        }
        bidCfm.set("decider", RequestContext.get().getUserId());
        bidCfm.set("decidedate", new Date());
        bidCfm.set("bidstatus", BidStatusEnum.CONFIRMED.getVal());
        bidCfm.set("audit", model.getValue("audit"));
        // The flags open3 and open4 decide whether the winning supplier and winning amount are
        // also copied into supplier1 and amount1.
        final boolean bidForShowWinCompany = bidCfm.getBoolean("open3");
        if (bidForShowWinCompany) {
            bidCfm.set("supplier1", supplier.getPkValue());
        }
        final boolean bidForShowWinAmount = bidCfm.getBoolean("open4");
        if (bidForShowWinAmount) {
            bidCfm.set("amount1", amount);
        }
        // 判断供应商分录是否包含中标状态字段
        final DynamicObjectCollection supQuoEntrys = bidCfm.getDynamicObjectCollection("entryentity1");
        // The entry type is checked once, so setSupEntryWinStatus skips the write when the type
        // lacks the field.
        boolean hasSupEntryWinStatus = supQuoEntrys.getDynamicObjectType().getProperties().containsKey("supentrywinstatus");
        // The quoting suppliers are loaded once before the loop; ids are compared as strings, so
        // the chosen supplier's key is converted with toString too.
        Set<String> quoSupIdSet = getQuoSupIdSet();
        for (DynamicObject supQuoEntry : supQuoEntrys) {
            DynamicObject quoSup = supQuoEntry.getDynamicObject("entrysupplier");
            if (null == quoSup) {
                continue;
            } else {
                String quoSupId = quoSup.getPkValue().toString();
                // The chosen supplier is marked won with B, and other suppliers that quoted are
                // marked lost with C. Suppliers that never quoted keep their existing status.
                if (supplier.getPkValue().toString().equals(quoSupId)) {
                    supQuoEntry.set("supentrystatus", SupBidStatusEnum.WINTHEBID.getVal());
                    setSupEntryWinStatus(supQuoEntry, hasSupEntryWinStatus, "B");
                } else if (quoSupIdSet.contains(quoSupId)) {
                    supQuoEntry.set("supentrystatus", SupBidStatusEnum.FAILTHEBID.getVal());
                    setSupEntryWinStatus(supQuoEntry, hasSupEntryWinStatus, "C");
                }
            }
        }

        final DynamicObjectCollection materialEntrys = bidCfm.getDynamicObjectCollection("entryentity");
        BigDecimal curTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal winPrice = BigDecimal.ZERO;
        BigDecimal winTaxPrice = BigDecimal.ZERO;
        BigDecimal taxRate = BigDecimal.ZERO;
        final String taxType = bidCfm.getString("taxtype");
        final int scale = bidCfm.getInt("curr.priceprecision");
        // Rows are walked from last to first, so row 0 comes last and absorbs the remainder. Every
        // other row with a positive tax amount gets taxamount × amount ÷ sumTaxAmount, rounded up
        // at ten decimals. Example: amount 90, sumTaxAmount 100, rows [40, 60]: row 1 gets 54 and
        // row 0 gets 90 − 54 = 36, so the rows sum to the confirmed amount.
        for (int maxIndex = materialEntrys.size() - 1; maxIndex >= 0; maxIndex--) {
            final DynamicObject materialEntry = materialEntrys.get(maxIndex);
            curTaxAmount = materialEntry.getBigDecimal("taxamount");
            qty = materialEntry.getBigDecimal("qty");
            taxRate = materialEntry.getBigDecimal("taxrate");
            final BigDecimal dctrate = materialEntry.getBigDecimal("dctrate"); //折扣率

            // Rows with a null or non-positive tax amount keep their prices and amounts; only
            // winsupplier is set on them.
            if (curTaxAmount != null && curTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                if (maxIndex == 0) {
                    curTaxAmount = amount.subtract(totalAmount);
                } else {
                    curTaxAmount = curTaxAmount.multiply(amount).divide(sumTaxAmount, 10, RoundingMode.CEILING);
                    totalAmount = totalAmount.add(curTaxAmount);
                }

                // The tax-inclusive unit price comes from the allocated amount, quantity and
                // discount rate at the currency's price precision; the net price then follows by a
                // formula chosen by the tax type.
                winTaxPrice = CalculateUtils.calTaxPrice(curTaxAmount, qty, dctrate, scale);
                //成交单价
                if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
                    winPrice = CalculateUtils.calPriceIsPriceInTax(taxRate, winTaxPrice, scale);
                } else {
                    winPrice = CalculateUtils.calPrice(winTaxPrice, taxRate, scale);
                }
                materialEntry.set("wintaxprice", winTaxPrice);
                materialEntry.set("winprice", winPrice);
                materialEntry.set("winamount", curTaxAmount);
            }
            // Every row, including those skipped above, records the chosen supplier as the winner.
            materialEntry.set("winsupplier", supplier.getPkValue());
        }
        // Both saves run in their own new transaction and commit or roll back together. An
        // exception marks the rollback and is rethrown, so the steps below do not run.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(bidCfm.getDynamicObjectType(), new Object[]{bidCfm});
                // The just-saved bid is reloaded under the sou_bidbill entity and passed to the
                // backend save helper inside the same transaction.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(bidCfm.getPkValue(), "sou_bidbill");
                OperateExecuteHelper.triggerSaveBackendIgnoreRights("sou_bidbill",new DynamicObject[]{bill});
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
        //XH平台集成定制
        if (PlatFormEnvironmentHelper.isXHPlatForm()) {
            DynamicObjectCollection entryentity = bidCfm.getDynamicObjectCollection("entryentity");
            SouCommonUtil.updatePmStatus(entryentity);
        }
        //通知父页面已确认并关闭
        Map<String, Object> returnData = new HashMap<>();
        // The parent reads isConfirmed from the returned data, and closing afterwards ends the
        // dialog.
        returnData.put("isConfirmed", true);
        view.returnDataToParent(returnData);
        view.close();
    }

    /**
     * 分录含中标状态字段时，设置供应商中标状态
     */
    private void setSupEntryWinStatus(DynamicObject supQuoEntry, boolean hasSupEntryWinStatus, String supentrywinstatus) {
        if (hasSupEntryWinStatus) {
            supQuoEntry.set("supentrywinstatus", supentrywinstatus);
        }
    }

    public DynamicObjectCollection getSouBidBillForView() {
        Map<String, Map<String, Object>> params = getParams();
        // Fields come from the quotation entry entryentity2 plus the header name and trend. The
        // supplier id is selected twice, once under the alias quotesupplier_id, which
        // cacheSupplierAndAmount reads.
        String selectFields = "name,"
                + "entryentity2.quotesupplier.id quotesupplier,"
                + "entryentity2.quotesupplier.id quotesupplier_id,"
                + "entryentity2.quotedate quotedate,"
                + "entryentity2.quoteamount quoteamount,"
                + "quotationtrend,"
                + "entryentity2.quotetaxprice quotetaxprice ,entryentity2.quoteprice quoteprice";
        // Rows are sorted newest quote date first, then by quote amount ascending.
        String orderBys = "entryentity2.quotedate desc,entryentity2.quoteamount";
        return ORMUtil.queryDynamicObjectCollection("sou_bidbillcfm", selectFields, params, orderBys);
    }


    // 获取查询参数，封装为查询请求。
    public Map<String, Map<String, Object>> getParams() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object bidBillIdObj = param.get("bidBillId");
        // Without a bid id there is no filter to build, so null is returned.
        if (bidBillIdObj == null) {
            return null;
        }

        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        // The id text must be numeric, or parseLong throws NumberFormatException; the result has
        // the shape {"id": {"=": 123}}.
        idMap.put("=", Long.parseLong(bidBillIdObj.toString()));
        params.put("id", idMap);
        return params;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name){
            case "supplier":
                FormShowParameter parameter = this.getView().getFormShowParameter();
                Object bidBillId = parameter.getCustomParam("bidBillId");
                // With a bid id, the list is narrowed to suppliers that quoted on it and to a
                // single pick; without one, the picker is not opened.
                if(bidBillId != null){
                    ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent
                            .getFormShowParameter();
                    Set<String> quoSupIdSet = getQuoSupIdSet();
                    Set<Long> quoSupIds = new HashSet<>();
                    // Ids come back as strings from getQuoSupIdSet and are converted to Long to
                    // match the id field.
                    quoSupIdSet.forEach(s -> quoSupIds.add(Long.valueOf(s)));
                    formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", quoSupIds));
                    formShowParameter.setMultiSelect(false);
                }else {
                    beforeF7SelectEvent.setCancel(true);
                }
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the approval prompt's callback is handled, and only a Yes result triggers the
        // confirm operation, which then reaches afterDoOperation.
        if (CONFIRMCALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
                this.getView().invokeOperation("confirm");
            }
        }
    }

    /**
     * 获取报价供应商Id的集合
     * @return 供应商Id集合
     */
    public Set<String> getQuoSupIdSet() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object bidBillId = parameter.getCustomParam("bidBillId");
        Set<String> idSet = new HashSet<>();
        if(bidBillId != null){
            // The data set is closed by try-with-resources; because the results go into a set, a
            // supplier with several quotation rows appears once.
            try (
                    DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "sou_bidbillcfm", "entryentity2.quotesupplier quotesupplier",
                            new QFilter[]{new QFilter("id", "in", bidBillId)}, "id")) {
                dataSet.forEach(row -> idSet.add(row.getString("quotesupplier")));
            }
        }
        return idSet;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("supplier".equals(e.getProperty().getName())) {
            // Only the first change in the set is read. The amount is looked up in the page cache
            // by the supplier's primary key, so a supplier with no cached quote sets the amount to
            // null. Clearing the supplier leaves the amount as it is.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                this.getModel().setValue("amount", this.getPageCache().get(String.valueOf(newValue.getPkValue())));
            }
        }
    }

}
