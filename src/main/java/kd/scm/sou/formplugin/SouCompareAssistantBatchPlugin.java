/*
 * Drives the batch price-comparison assistant form. It lists inquiries that match cached query
 * conditions in a tree and loads one inquiry's detail rows with their supplier quote rows and
 * price history. The user can adopt quotes by rule, by supplier, by rate or from an imported
 * sheet, and adopted quotes become a comparison bill. The page cache holds the query conditions,
 * the current inquiry number, the adopt type and the tree-click flag, and these steer each reload
 * through the inherited allotDynamicData and the hooks overridden here. Adoption edits pass
 * through setAdoptionRows or propertyChanged, which recompute confirmed figures and keep
 * per-quote-bill adopted totals in the summary grid.
 */
package kd.scm.sou.formplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SouSupScopeEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.service.ExcelDataEntityServiceImp;
import kd.scm.common.service.IExcelDataEntityService;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ExchangeCurrUtil;
import kd.scm.common.util.InquiryUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouCompareBillUtil;
import kd.scm.sou.common.SouInquiryUtil;
import kd.scm.sou.common.SouPermUtil;
import kd.scm.sou.common.WriteBackUtil;
import kd.scm.sou.common.entity.SouInquiryValidateInfo;
import kd.scm.sou.common.helper.IPRepeatHelper;
import kd.scm.sou.common.helper.InquiryInfoHelper;
import kd.scm.sou.common.helper.SouInquiryValidateInfoHelper;
import kd.scm.sou.formplugin.ext.AdoptionHelper;
import kd.scm.sou.formplugin.ext.AdoptionModel;
import kd.scm.sou.formplugin.ext.imp.DefaultSouCompareAssistantRecentPriceSource;
import kd.scm.sou.formplugin.ext.imp.DefaultSouCompareToolSupColumn;
import kd.scm.sou.formplugin.service.ISouCompareAssistantBatchService;
import kd.scm.sou.formplugin.service.impl.DefaultSouCompareAssistantBatchService;
import kd.scm.sou.service.ISouGroupParamerterService;
import kd.scm.sou.service.ISouToCompareValidateService;
import kd.scm.sou.service.SouGroupParamerterServiceImp;
import kd.scm.sou.servicehelper.ServiceFactory;
import kd.scm.soucore.entity.LadderPriceInfo;
import kd.scm.soucore.entity.SubjectMatterPriceInfo;
import kd.scm.soucore.helper.LadderPriceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scm.sou.entity.SouCompareAssiRecentPriceArgs;
import kd.sdk.scm.sou.extpoint.ISouCompareAssistantRecentPriceSource;
import kd.sdk.scm.sou.extpoint.ISouCompareToolSupColumn;

import org.apache.poi.util.StringUtil;

/**
 * Listens for hyperlink clicks, tree node clicks, grid row clicks and toolbar uploads on top of
 * the form events it inherits. registerListener attaches it to the controls.
 */
@SdkDeprecated
public class SouCompareAssistantBatchPlugin extends AbstractSouCompareBatchPlugin implements HyperLinkClickListener,
        TreeNodeClickListener, RowClickEventListener, UploadListener {

    private static Log log = LogFactory.getLog(SouCompareAssistantBatchPlugin.class);

    /**
     * Adoption model for the inquiry now on screen. getQuoteByInquiryFromDB and toCompare replace
     * it through createAdoptionModel, and buildInquiryAndQuote reuses it when it already holds
     * data. createCompareBillEntry and writeBackQuoData read it, so they rely on toCompare having
     * set it during the same bill build.
     */
    private AdoptionModel adoptionModel = null;
    /**
     * Adopted amount and adopted tax amount per quote bill number, as a two-element array [amount,
     * tax amount]. buildInquiryAndQuote copies it from the adoption model, and buildEntryData
     * reads it when filling the adoptamount4 and adopttaxamount4 columns of summary rows. Entries
     * are only added or overwritten here, so bill numbers from earlier loads stay in the map.
     */
    private Map<String, BigDecimal[]> adoptQuoteInfoMap = new HashMap<>();

    /**
     * Maps a hyperlink column key to the entity whose bill it opens. Both static maps are filled
     * once in the static block below and only read by hyperLinkClick.
     */
    private static Map<String, String> billnoEntryMap = new HashMap<>(4);
    /**
     * Maps the same hyperlink column keys to the grid column that holds the bill's primary key.
     * hyperLinkClick passes that id along with the bill number.
     */
    private static Map<String, String> billnoIdMap = new HashMap<>(4);

    /**
     * Close-callback id of the condition query dialog. closedCallBack turns the map that dialog
     * returns into page-cache query conditions.
     */
    private static final String QUOQUERY = "quoquery";
    /**
     * Confirm-callback id used when duplicate supplier IP addresses are reported before a
     * comparison bill is built. A Yes answer in confirmCallBack then runs toCompare.
     */
    private static final String CONFIRMCOMPARE_ACTIONID = "confirmCompareActionId";

    // 分录相关常量定义
    private static final String INQUIRY_ENTRYTITY = "inquiry_entry";
    /**
     * Field-key suffixes tell which grid a field belongs to: inquiry fields end in 1, quote fields
     * in 2, purchase-order history in 3 and quote summary in 4. Comparison-history fields use 5,
     * which allotComparePriceData writes inline.
     */
    private static final String INQUIRY_ENTRYTITY_SUFFIX = "1";
    private static final String QUOTE_ENTRYTITY = "quote_entry";
    private static final String QUOTE_ENTRYTITY_SUFFIX = "2";    // 报价后缀
    private static final String QUOTESUM_ENTRYTITY = "quohead_entry";
    private static final String QUOTESUM_ENTRYTITY_SUFFIX = "4";
    private static final String RECENTLY_ENTRYTITY = "recentprice_entry";

    /**
     * Grid of audited comparison bills for the selected material, filled by allotComparePriceData
     * with fields ending in 5.
     */
    private static final String COMPARE_ENTRYTITY = "compareprice_entry";
    private static final String RECENTLY_ENTRYTITY_SUFFIX = "3";

    /**
     * Page-cache flag for the origin of a load. 1 means the load came from a tree node or an
     * adopt-type operation, and getEffectiveInquiryNos then keeps the tree as it is. Null or 0
     * rebuilds the tree. fresh sets 0, and treeNodeClick and the adopt-type operations set 1.
     */
    private static final String IS_TREE_NODE_CLICK = "isTreeNodeClick";

    private static final String RESULT = "result";
    private static final String CFMTAXRATE = "cfmtaxrate";
    private static final String CFMTAXRATEID = "cfmtaxrateid";
    private static final String CFMTAXPRICE = "cfmtaxprice";
    private static final String CFMPRICE = "cfmprice";
    private static final String CFMQTY = "cfmqty";
    private static final String CFMAMOUNT = "cfmamount";
    private static final String CFMTAXAMOUNT = "cfmtaxamount";
    private static final String INQUIRY_NO = "inquiryno";
    private static final String EX_RATE = "exrate";
    private static final String ENTRY_QUOTATION = "entryquotation";


    private static final String EXCLUDE_UNIT_TAX = "excludeunittax";

    private static final String INCLUDE_UNIT_TAX = "includeunittax";
    private static final int TOP = 10;
    /**
     * Page-cache keys that hold the query conditions. closedCallBack removes all of them before
     * storing a new set, so a condition missing from the new dialog result does not linger from
     * the previous query.
     */
    private static final String KEYS[] = {"fromdate", "enddate", "org", "inquiryno", "purorg", "quotenum", "monthnum", "inquirytitle", "maxcount"};

    private List<Long> quoEntryIdList = new ArrayList<>();
    private Map<String, BigDecimal> quoEntryId_CompareQty = new HashMap<>();

    /**
     * Re-entrancy guard for propertyChanged. It is cleared while a branch writes other fields
     * through the model, so the property-changed events those writes raise skip the recalculation
     * branches instead of recursing.
     */
    private boolean isNeedChange = true;

    static {
        // Bill-number links in the quote grid and the summary grid open quote bills. Comparison
        // numbers and the last win price open comparison bills, and order numbers open purchase
        // orders. Each key also names the column holding that bill's id.
        billnoEntryMap.put("billno4", "sou_quote");
        billnoEntryMap.put("billno2", "sou_quote");
        billnoEntryMap.put("lastwinprice2", "sou_compare");
        billnoEntryMap.put("billno5", "sou_compare");
        billnoEntryMap.put("billno3", "pur_order");
        billnoIdMap.put("billno4", "id4");
        billnoIdMap.put("billno2", "billid2");
        billnoIdMap.put("billno5", "id5");
        billnoIdMap.put("billno3", "id3");
        billnoIdMap.put("lastwinprice2","lastwinbillid2");
    }

    /**
     * Localized caption for the tax-inclusive total column. buildInquirySumColums passes it to the
     * supplier-column extension when the sum columns are built.
     */
    private String getMsgCancleEditNewAdmin() {
        return ResManager.loadKDString("价税合计", "SouCompareAssistantBatchPlugin_0", "scm-sou-formplugin",
                new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Attaches this plugin to the toolbar clicks and uploads, the row clicks of the inquiry and
     * quote grids, the hyperlinks of all five grids, the inquiry tree and the comparerange combo.
     * Only the toolbar is checked for null, so the form is expected to contain the grids, the tree
     * and the combo under these keys.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册事件类型和监听器
        addItemClickListeners(new String[]{"tbmain"});

        // Row clicks on the inquiry grid load the history grids for the clicked material.
        // Hyperlinks on it open the last comparison bill.
        EntryGrid inquiryGrid = (EntryGrid) getView().getControl(INQUIRY_ENTRYTITY);
        inquiryGrid.addRowClickListener(this);
        inquiryGrid.addHyperClickListener(this);

        // 给表格注册事件
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(QUOTE_ENTRYTITY);
        entryGrid.addRowClickListener(this);
        entryGrid.addHyperClickListener(this);

        EntryGrid quohead_entry = (EntryGrid) this.getView().getControl(QUOTESUM_ENTRYTITY);
        quohead_entry.addHyperClickListener(this);

        EntryGrid compareprice_entry = (EntryGrid) this.getView().getControl(COMPARE_ENTRYTITY);
        compareprice_entry.addHyperClickListener(this);

        // 给单据超链接加事件
        EntryGrid recentgrid = (EntryGrid) this.getView().getControl(RECENTLY_ENTRYTITY);
        recentgrid.addHyperClickListener(this);

        // 给树加事件
        TreeView treeView = (TreeView) this.getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);

        Toolbar toolBar = (Toolbar) getControl("tbmain");
        ComboEdit comboEdit = this.getView().getControl("comparerange");
        // comparerange changes are handled in propertyChanged, which reloads last comparison
        // prices, last win prices and historical minimum prices.
        comboEdit.addClickListener(this);
        if (toolBar != null) {
            toolBar.addUploadListener(this);
        }
    }

    /**
     * Resets the tree to its root unless the page is flagged as a tree-node load. An inquiryno
     * custom parameter passed by the opening page loads that inquiry at once.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String isNode = this.getPageCache().get(IS_TREE_NODE_CLICK);
        if (null == isNode || "0".equals(isNode)) {
            initAllTreeNodes();
        }
        //询价单号从询价单代比价页面跳入
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object inquiryno = param.get(INQUIRY_NO);
        if (inquiryno != null) {
            this.allotDynamicData(inquiryno.toString());
        }
    }

    /**
     * Shows the whole-bill adopt-by-amount buttons and their selected-row variants only when
     * totalinquiry is set. The cast expects that field to hold a Boolean.
     */
    @Override
    protected void setAdoptRuleItem() {
        Boolean adoptRule = (Boolean) this.getModel().getValue("totalinquiry");
        this.getView().setVisible(adoptRule,
                "adopttaxamount", "adoptamount", "adoptselecttaxamount", "adoptselectamount");
    }

    /**
     * Does nothing: toolbar buttons are handled by operation key in beforeDoOperation and
     * afterDoOperation.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

    }

    /**
     * Guards two operations before they run. tocompare is cancelled when confirmed quantities
     * exceed inquiry quantities, and bunch is cancelled with a message when no inquiry row is
     * selected.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "tocompare":
                verifyCfmQty(args);
                break;
            case "bunch":
                EntryGrid inquiryEntry = (EntryGrid) this.getControl(INQUIRY_ENTRYTITY);
                int[] selectRows = inquiryEntry.getSelectRows();
                if (selectRows.length == 0) {
                    this.getView().showMessage(ResManager.loadKDString("请选择至少一条询价明细。", "SouCompareAssistantBatchPlugin_20", "scm-sou-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks quantities only when controlqty is 2. For each inquiry row it sums cfmqty2 over that
     * row's quote rows and records seq_materialNumber when the sum is larger than qty1. For
     * example qty1 100 with confirmed 60 and 50 sums to 110 and is reported. A sum equal to qty1
     * passes. Any recorded row cancels the operation after the message is shown.
     */
    private void verifyCfmQty(BeforeDoOperationEventArgs args) {
        if ("2".equals(this.getModel().getValue("controlqty"))) {
            DynamicObject entity = this.getModel().getDataEntity(true);
            DynamicObjectCollection inquiry_entry = entity.getDynamicObjectCollection(INQUIRY_ENTRYTITY);
            ArrayList<String> seq_materialNoList = new ArrayList<>();
            for (DynamicObject inquiry : inquiry_entry) {
                DynamicObjectCollection quote_entry = inquiry.getDynamicObjectCollection("quote_entry");
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject quote : quote_entry) {
                    BigDecimal cfmqty2 = quote.getBigDecimal("cfmqty2");
                    sum = sum.add(cfmqty2);
                }
                if (sum.compareTo(inquiry.getBigDecimal("qty1")) > 0) {

                    String materialNo = inquiry.getDynamicObject("material1").getString("number");
                    String seq = inquiry.getString("seq");
                    seq_materialNoList.add(seq + "_" + materialNo);
                }
            }

            buildCfmQtyErrorMsg(seq_materialNoList);
            if (!seq_materialNoList.isEmpty()) {
                args.setCancel(true);
            }

        }
    }

    /**
     * Builds one notice from the seq_materialNumber entries. Each entry is split at the
     * underscore, and only entries giving exactly two parts are written, joined by the ideographic
     * comma. At the last index the joined text is wrapped in the message saying the sum of
     * confirmed quantities must not exceed the inquiry quantity. An empty list shows nothing.
     */
    private void buildCfmQtyErrorMsg(ArrayList<String> seqmaterialNoList) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < seqmaterialNoList.size(); i++) {
            String seq_materialNo_ = seqmaterialNoList.get(i);
            String[] arr = seq_materialNo_.split("_");
            if (arr.length == 2) {
                if (i != 0) {
                    stringBuilder.append("、");
                }
                // The row number is formatted into the localized text and the material number is
                // appended right after it.
                stringBuilder.append(String.format(ResManager.loadKDString("询价明细分录第%s行物料。", "SouCompareAssistantBatchPlugin_24", "scm-sou-formplugin", new Object[0]), arr[0])).append(arr[1]);
                if (i == seqmaterialNoList.size() - 1) {
                    String message = String.format(
                            ResManager.loadKDString("%s的确认数量之和不能超过询价数量，请调整。", "SouCompareAssistantBatchPlugin_23",
                                    "scm-sou-formplugin", new Object[0]),
                            stringBuilder.toString());
                    stringBuilder = new StringBuilder(message);
                }

            }
        }
        if (StringUtils.isNotEmpty(stringBuilder.toString())) {
            this.getView().showTipNotification(stringBuilder.toString(), 10000);
        }

    }

    /**
     * Dispatches on the operation key once the operation has succeeded; a missing or failed result
     * returns at once. Several branches only open a dialog or ask for confirmation, and their work
     * continues in closedCallBack or confirmCallBack.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operate = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        // The inquiry number is read before the switch. The doadopt and comparedetail branches use
        // it, and the selected-amount branch rereads it.
        String inquiryNo = (String) this.getModel().getValue("inquiryno");
        if (afterDoOperationEventArgs.getOperationResult() == null
                || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        switch (operate) {
            // Clears the cached adopt type so the next load takes the rule from the inquiry again.
            // It then opens the query dialog non-modally, and the result comes back in
            // closedCallBack under QUOQUERY.
            case "conditionquery":
                this.getPageCache().remove("adoptType");
                Map<String, Object> objectMap = new HashMap<>();
                FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("sou_comparequery", objectMap,
                        new CloseCallBack(this, QUOQUERY), ShowType.NonModal);
                openQuoQuery(param);
                break;
            case "allbilladopt":
                this.toadopt();
                break;
            // Opens the allot dialog in multi-supplier mode with the operation caption for
            // validation messages. A null caption becomes an empty string.
            case "adoptmultsupplier":
                LocaleString operateName = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateName();
                this.toAdoptByActionType(operate, operateName != null ? operateName.getLocaleValue() : "");
                break;
            // The wording of the confirmation depends on whether inquiry rows are selected. A Yes
            // in confirmCallBack runs adoptAllSupplier, which uses the same selection rule.
            case "adoptallsupplier":
                EntryGrid inquiryEntry = (EntryGrid) this.getControl(INQUIRY_ENTRYTITY);
                int[] selectRows = inquiryEntry.getSelectRows();
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                ConfirmTypes confirmTypes = ConfirmTypes.Wait;
                ConfirmCallBackListener callBack = new ConfirmCallBackListener("adoptallsupplier", this);
                if (selectRows.length > 0) {
                    this.getView().showConfirm(ResManager.loadKDString("是否采纳选中物料行的所有报价？", "SouCompareAssistantBatchPlugin_27", "scm-sou-formplugin", new Object[0]), options, confirmTypes, callBack);
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("是否采纳当前询价单所有供应商的最新报价？", "SouCompareAssistantBatchPlugin_28", "scm-sou-formplugin", new Object[0]), options, confirmTypes, callBack);
                }
                break;
            // Adopts, on the selected inquiry rows, the suppliers InquiryInfoHelper picks for this
            // operation key. Selected indexes beyond the collection are ignored.
            case "adoptselecttaxamount":
            case "adoptselectamount":
                EntryGrid inquiryEntry3 = (EntryGrid) this.getControl(INQUIRY_ENTRYTITY);
                int[] selectRows3 = inquiryEntry3.getSelectRows();
                if (selectRows3.length == 0) {
                    this.getView().showMessage(ResManager.loadKDString("请选择至少一条询价明细。",
                            "SouCompareAssistantBatchPlugin_20", "scm-sou-formplugin", new Object[0]));
                    return;
                }
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection inquiryEntryRows = dataEntity.getDynamicObjectCollection(INQUIRY_ENTRYTITY);
                Set<String> entryIds = new HashSet<>();
                for (int selectRow : selectRows3) {
                    if (inquiryEntryRows.size() > selectRow) {
                        DynamicObject row = inquiryEntryRows.get(selectRow);
                        DynamicObjectCollection quoteEntry = row.getDynamicObjectCollection("quote_entry");
                        for (DynamicObject subRow : quoteEntry) {
                            String entryId = subRow.getString("entryid2");
                            entryIds.add(entryId);
                        }
                    }
                }
                if (!entryIds.isEmpty()) {
                    // The quote entry ids and the inquiry number are turned into subject-matter
                    // price records. The helper then picks the winning suppliers for this
                    // operation key.
                    inquiryNo = getModel().getValue(INQUIRY_NO).toString();
                    List<SubjectMatterPriceInfo> subjectMatterPriceInfos = InquiryInfoHelper.convertToSubjectMatterPriceInfoByQuoBillEntry(inquiryNo, entryIds);
                    Set<Long> suppliers = InquiryInfoHelper.obtainElectionSupplierIds(operate, subjectMatterPriceInfos);
                    if (!suppliers.isEmpty()) {
                        BigDecimal bigDecimal = new BigDecimal("100.00");
                        Map<String, String> supplierWindRateMap = new HashMap<>(1);
                        // Every winner gets a rate of 100 and is packed as JSON under
                        // supplierWindRateMap. That is the same shape the allot dialog returns, so
                        // billAdopSupplier treats both paths alike.
                        suppliers.forEach(supplier -> supplierWindRateMap.put(String.valueOf(supplier), bigDecimal.toPlainString()));
                        HashMap<String, Object> returnData = new HashMap<>(supplierWindRateMap.size());
                        String supplierParam = SerializationUtils.toJsonString(supplierWindRateMap);
                        returnData.put("supplierWindRateMap", supplierParam);
                        billAdopSupplier(returnData);
                    }
                }
                break;
            // bunch leaves a marker in the page cache. toCompare reads and removes it to choose
            // the bunch caption, the selected-rows-only scope and validation mode 3.
            case "tocompare":
            case "bunch":
                if ("bunch".equals(operate)) {
                    this.getView().getPageCache().put("bunch", "bunch");
                }
                String billName = SouCommonUtil.getBillNameByBillEntity("sou_compare");
                String inquiryno = String.valueOf(this.getModel().getValue("inquiryno"));
                StringBuilder msg = new StringBuilder();
                DynamicObjectCollection quoHeadEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(QUOTESUM_ENTRYTITY);
                // When the helper reports repeated IP addresses among the summary rows' suppliers,
                // the user must confirm first. The bill is then built from confirmCallBack instead
                // of here.
                boolean ipaddress4 = IPRepeatHelper.hasRepeatIP(quoHeadEntry, "supplier4_id", "ipaddress4");
                if (ipaddress4) {
                    msg.append(MessageFormat.format(ResManager.loadKDString("存在IP重复的供应商。", "SouCompareBillEdit_14", "scm-sou-formplugin", new Object[0]), inquiryno, billName)).append(System.lineSeparator());
                }
                if (msg.length() > 0) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMCOMPARE_ACTIONID, this);
                    this.getView().showConfirm(ResManager.loadKDString("是否继续？", "SouCompareBillEdit_15", "scm-sou-formplugin", new Object[0]),
                            msg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                    return;
                }
                this.toCompare();
                break;
            case "myexport":
                this.export();
                break;
            // Stores the chosen adopt type and flags the load as a tree-node load so the tree
            // stays as it is. It then runs doadopt, whose branch below reloads the inquiry, and
            // getQuoteByInquiryFromDB picks up that adopt type.
            case "adopttaxprice":
            case "adoptprice":
            case "adopttaxamount":
            case "adoptamount":
                this.getPageCache().put("adoptType", operate);
                this.getPageCache().put(IS_TREE_NODE_CLICK, "1");
                this.getView().invokeOperation("doadopt");
                break;
            // Reloads the current inquiry behind a loading mask so the adoption model applies the
            // adopt type cached by the previous branch.
            case "doadopt":
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在执行采纳操作，请稍候。", "SouCompareAssistantBatchPlugin_30", "scm-sou-formplugin", new Object[0])));
                allotDynamicData(inquiryNo);
                this.getView().hideLoading();
                break;
            // Opens the comparison detail page for the current inquiry as a modal. A missing
            // number shows a notice. An unknown number does nothing. Business status A blocks it,
            // because the message says quoting is still in progress.
            case "comparedetail":
                if (inquiryNo == null || inquiryNo.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择询价单。", "SouCompareAssistantBatchPlugin_25", "scm-sou-formplugin", new Object[0]));
                    return;
                }
                Map<String, Object> paramMap = new HashMap<>(1);
                paramMap.put(INQUIRY_NO, inquiryNo);
                DynamicObject souInquiry = QueryServiceHelper.queryOne("sou_inquiry", "id,bizstatus", new QFilter[]{
                        new QFilter("billno", "=", inquiryNo)
                });
                if (souInquiry == null) {
                    return;
                }
                if ("A".equals(souInquiry.getString("bizstatus"))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("项目状态为报价中，不允许查看比价详情。", "SouCompareAssistantBatchPlugin_26", "scm-sou-formplugin", new Object[0])
                    );
                    return;
                }

                OpenFormUtil.openDynamicPage(this.getView(), "sou_comparedetail", ShowType.Modal, paramMap, null);
                break;
            default:
                break;
        }
    }

    /**
     * Adopts, at a rate of 100, every supplier that quoted on the selected inquiry rows, or on all
     * rows when none is selected. Keys are supplier ids, so a supplier quoting on several rows
     * appears once. setAdoptionRows then applies these rates to the same rows.
     */
    private void adoptAllSupplier() {
        DynamicObjectCollection inquirycols = this.getModel().getEntryEntity(INQUIRY_ENTRYTITY);
        Map<String, String> confirmWindRateMap = new HashMap<>(10);
        EntryGrid inquiryEntry = (EntryGrid) this.getControl(INQUIRY_ENTRYTITY);
        int[] selectRows = inquiryEntry.getSelectRows();
        if (selectRows.length == 0) {
            for (DynamicObject inquirycol : inquirycols) {
                DynamicObjectCollection quocols = inquirycol.getDynamicObjectCollection(QUOTE_ENTRYTITY);
                for (DynamicObject quocol : quocols) {
                    DynamicObject supplier2 = quocol.getDynamicObject("supplier2");
                    String suppid = supplier2 == null ? null : supplier2.getPkValue().toString();
                    confirmWindRateMap.put(suppid, BigDecimal.valueOf(100.0).toPlainString());
                }
            }
        } else {
            for (int selectRow : selectRows) {
                //询价明细
                DynamicObject inquiryobj = inquirycols.get(selectRow);
                DynamicObjectCollection quocols = inquiryobj.getDynamicObjectCollection(QUOTE_ENTRYTITY);
                for (DynamicObject quocol : quocols) {
                    DynamicObject supplier2 = quocol.getDynamicObject("supplier2");
                    String suppid = supplier2 == null ? null : supplier2.getPkValue().toString();
                    confirmWindRateMap.put(suppid, BigDecimal.valueOf(100.0).toPlainString());
                }
            }
        }
        // The supplier map is non-empty whenever any quote exists, so setAdoptionRows matches rows
        // by supplier id. Quotes from suppliers not in the map are rejected.
        setAdoptionRows(batchAdoptSupplier(confirmWindRateMap), null);
    }

    /**
     * Reports whether the current inquiry can still get a comparison bill. With comparison data
     * present it shows an error chosen by the first bill's status, B for submitted, C for audited,
     * or the combined text for any other status, and returns false. Without comparison data it
     * returns true.
     */
    private boolean isEffectiveInquiry() {
        String inquiryno = String.valueOf(this.getModel().getValue("inquiryno"));
        DynamicObject[] compareCol = SouInquiryUtil.getCompareData(inquiryno);
        if (StringUtils.isEmpty(inquiryno)) {
            return false;
        } else {
            boolean success = true;
            if (compareCol != null && compareCol.length >= 1) {
                String billName = SouCommonUtil.getBillNameByBillEntity("sou_compare");
                String compareBillStatus = compareCol[0].getString("billstatus");
                switch (compareBillStatus) {
                    case "B":
                        this.getView().showErrorNotification(
                                MessageFormat.format(ResManager.loadKDString("已生成已提交的{0}。", "SouCompareAssistantBatchPlugin_17",
                                        "scm-sou-formplugin", new Object[0]), billName));
                        success = false;
                        break;
                    case "C":
                        this.getView().showErrorNotification(
                                MessageFormat.format(ResManager.loadKDString("已生成已审核的{0}。", "SouCompareAssistantBatchPlugin_18",
                                        "scm-sou-formplugin", new Object[0]), billName));
                        success = false;
                        break;
                    default:
                        this.getView().showErrorNotification(
                                MessageFormat.format(ResManager.loadKDString("已生成已提交或已审核的{0}。",
                                        "SouCompareAssistantBatchPlugin_2",
                                        "scm-sou-formplugin", new Object[0]), billName));
                        success = false;
                        break;
                }
            }

            return success;
        }
    }

    private IExcelDataEntityService getExcelDataEntityService() {
        return new ExcelDataEntityServiceImp();
    }

    /**
     * Routes dialog results. For QUOQUERY it removes every earlier condition key, stores each
     * returned value as a string (null stays null), and reloads through fresh with no bill number
     * so the tree is rebuilt from the new conditions. Results of whole-bill and multi-supplier
     * adoption go to billAdopSupplier, and an empty map does nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId) {
            case QUOQUERY:
                if (returnData instanceof Map) {
                    Map<String, Object> dataMap = (Map<String, Object>) returnData;
                    IPageCache cache = getPageCache();
                    for (String key : KEYS) {
                        if (null != cache.get(key)) {
                            cache.remove(key);
                        }
                    }
                    for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                        Object val = entry.getValue();
                        cache.put(entry.getKey(), null == val ? null : val.toString());
                    }
                    fresh(null);

                }
                break;
            case "allbilladoptid":
            case "adoptmultsupplier":
                if (returnData instanceof Map) {
                    Map<String, Object> dataMap = (Map<String, Object>) returnData;
                    if (dataMap.size() == 0) {
                        return;
                    }
                    billAdopSupplier(dataMap);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns an allot-dialog result into the supplierId to {result2, adoptrate} map that
     * setAdoptionRows expects. The supplierWindRateMap entry is a JSON object of supplier id to
     * rate text, which batchAdoptSupplier parses and converts.
     */
    private void billAdopSupplier(Map<String, Object> dataMap) {
        Map<Long, Map<String, Object>> supplierWindRateMap = new HashMap<>();
        String supplierParam = String.valueOf(dataMap.get("supplierWindRateMap"));
        if (supplierParam != null) {
            Map<String, String> confirmWindRateMap = SerializationUtils.fromJsonString(supplierParam, Map.class);
            supplierWindRateMap.putAll(batchAdoptSupplier(confirmWindRateMap));
        } else {
            Object suppid = dataMap.get("suppid");
            if (suppid != null) {
                Map<String, Object> adoptResultMap = new HashMap<>();
                Long supplierId = Long.valueOf(String.valueOf(suppid));
                adoptResultMap.put("result2", "1");
                supplierWindRateMap.put(supplierId, adoptResultMap);
            }
        }
        setAdoptionRows(supplierWindRateMap, null);
    }

    /**
     * Converts each supplier id key to Long and each rate text to BigDecimal, and marks every
     * supplier as adopted with result2 1. For example {"1001":"100.00"} becomes 1001 with result2
     * 1 and adoptrate 100.00. Null or empty input gives an empty map. A non-numeric key or rate
     * throws NumberFormatException.
     */
    private Map<Long, Map<String, Object>> batchAdoptSupplier(Map<String, String> confirmWindRateMap) {
        Map<Long, Map<String, Object>> supplierWindRateMap = new HashMap<>();
        if (confirmWindRateMap != null && confirmWindRateMap.size() > 0) {
            Iterator<Map.Entry<String, String>> iterator = confirmWindRateMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                String key = next.getKey();
                String value = next.getValue();
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("result2", "1");
                resultMap.put("adoptrate", new BigDecimal(value));
                supplierWindRateMap.put(Long.valueOf(key), resultMap);
            }
        }
        return supplierWindRateMap;
    }


    /**
     * Applies adoption results to the quote rows of the selected inquiry rows, or of all rows when
     * none is selected. The writes happen between beginInit and endInit, and the grids are
     * refreshed explicitly afterwards. The per-bill amount changes collected on the way are then
     * added to the summary grid totals.
     */
    @SuppressWarnings("unchecked")
    private void setAdoptionRows(Map<Long, Map<String, Object>> supplierWindRateMap,
                                 Map<String, Map<String, Object>> dealMap) {
        this.getModel().beginInit();
        // importflag is true for a null map, which is the sheet-import path driven by dealMap, and
        // for a non-empty supplier map. Only an empty non-null map takes the other branch, where
        // no supplier matches and every processed quote row is rejected.
        boolean importflag = (supplierWindRateMap == null
                || (supplierWindRateMap != null && !supplierWindRateMap.isEmpty()));
        //1、询价明细
        EntryGrid inquiryEntry = (EntryGrid) this.getControl(INQUIRY_ENTRYTITY);
        int[] selectRows = inquiryEntry.getSelectRows();
        Map<String, BigDecimal[]> midResultMap = new HashMap<>(16); // 按单据汇总
        DynamicObjectCollection inquirycols = this.getModel().getEntryEntity(INQUIRY_ENTRYTITY);

        if (selectRows.length > 0) {
            for (int rowindex : selectRows) {
                DynamicObject inquiryobj = inquirycols.get(rowindex);
                dealAdoptionQuotEntry(supplierWindRateMap, inquiryobj, importflag, dealMap, midResultMap);
            }
        } else {
            for (DynamicObject inquiryobj : inquirycols) {
                dealAdoptionQuotEntry(supplierWindRateMap, inquiryobj, importflag, dealMap, midResultMap);
            }
        }
        // All deltas are collected first and applied once, so each summary row is updated a single
        // time per adoption run.
        setAdoptInfo(midResultMap);

        this.getModel().endInit();
        this.getView().updateView("quohead_entry");
        this.getView().updateView("quote_entry");
    }

    /**
     * Updates each quote row under one inquiry row and adds the change in its confirmed amount and
     * tax amount to its quote bill in midResultMap. With importflag set, the row's entry comes
     * from the supplier map, or from dealMap by quote entry id when that map is empty, and a row
     * without an entry is rejected. Entries with a rate split the quoted quantity by that rate.
     * Entries without one carry imported confirmed quantity, tax rate and price.
     */
    private void dealAdoptionQuotEntry(Map<Long, Map<String, Object>> supplierWindRateMap, DynamicObject inquiryobj,
                                       boolean importflag, Map<String, Map<String, Object>> dealMap, Map<String, BigDecimal[]> midResultMap) {
        DynamicObjectCollection quocols = inquiryobj.getDynamicObjectCollection(QUOTE_ENTRYTITY); // 供应商报价明细
        DynamicObject dataEntity = getModel().getDataEntity();
        Object openladder = dataEntity.getString("openladder"); //阶梯价
        String taxtype = dataEntity.getString("taxtype");
        // i counts rate-adopted rows under this inquiry row and hascfmamount sums their rounded
        // confirmed quantities. When i reaches the number of suppliers in the map, that row takes
        // its qty2 minus the running sum, unless its rounded value already equals qty2. i restarts
        // for each inquiry row, so the correction happens only when every mapped supplier has a
        // rate-adopted row here.
        int i = 0;
        String taxType = String.valueOf(this.getModel().getValue("taxtype"));
        // Default price scale. In the no-rate branch it is replaced by the quote currency's price
        // precision and keeps that value for the later rows of this inquiry row.
        int scaleNum = 6;
        int size = supplierWindRateMap == null ? 0 : supplierWindRateMap.size();
        BigDecimal hascfmamount = BigDecimal.ZERO;
        for (DynamicObject quoobj : quocols) {
            // Old amounts are read before any change so preDealAdoptInfo can subtract them and add
            // the new ones at the end of the iteration.
            BigDecimal oldcfmamount = quoobj.getBigDecimal("cfmamount2");
            BigDecimal oldcfmtaxamount = quoobj.getBigDecimal("cfmtaxamount2");
            if (!importflag) {
                DynamicObject supplier2 = quoobj.getDynamicObject("supplier2");
                Long suppid = supplier2 == null ? null : Long.valueOf(supplier2.getPkValue().toString());
                if (supplierWindRateMap == null) {
                    continue;
                }
                Map<String, Object> entryMap = supplierWindRateMap.get(suppid);
                if (entryMap != null) { // 采纳该供应商的报价分录
                    quoobj.set("result2", "1");
                    // A listed supplier is adopted at its full quoted quantity. setResult then
                    // copies the quoted prices and recomputes the amounts.
                    BigDecimal qty2 = quoobj.getBigDecimal("qty2");
                    setQuoObjPropertyValue(quoobj, "cfmqty2", qty2);
                    setResult("1", quoobj);
                } else {
                    // A supplier not in the map is rejected. Its confirmed quantity is first set
                    // to qty2, but setResult with 2 then zeroes all confirmed fields.
                    quoobj.set("result2", "2");
                    BigDecimal qty2 = quoobj.getBigDecimal("qty2");
                    setQuoObjPropertyValue(quoobj, "cfmqty2", qty2);
                    setResult("2", quoobj);
                }
            } else {
                Map<String, Object> entryMap = null;
                if (supplierWindRateMap != null && supplierWindRateMap.size() > 0) {
                    // In the supplier-map path every quote of the same supplier shares one entry
                    // map, so values put into it below are seen by that supplier's later rows.
                    entryMap = supplierWindRateMap.get(quoobj.getLong("supplier2_id"));
                } else {
                    if (dealMap != null) {
                        entryMap = dealMap.get(quoobj.getString("entryid2"));
                    }
                }
                if (entryMap != null) {
                    // result2 is written only when the entry has a non-null value, so the row
                    // keeps its current result otherwise.
                    Object result2 = entryMap.get("result2");
                    setQuoObjPropertyValue(quoobj, "result2", entryMap.get("result2"));
                    Object adoptrate = entryMap.get("adoptrate");
                    if ("1".equals(result2)) {
                        if (adoptrate != null) {
                            i++;
                            BigDecimal qty2 = quoobj.getBigDecimal("qty2");
                            DynamicObject unit2 = quoobj.getDynamicObject("unit2");
                            // Confirmed quantity is the quoted quantity times the adoption rate in
                            // percent. It is rounded half-up to the unit's precision, or to 6
                            // places when the row has no unit. For example qty2 10, rate 50 and
                            // precision 0 give 5.
                            BigDecimal cfmqty = qty2.multiply((BigDecimal) adoptrate)
                                    .divide(CalConstant.BIGDECIMAL_ONEHUNDRED,
                                            unit2 == null ? scaleNum : unit2.getInt("precision"), BigDecimal.ROUND_HALF_UP);
                            BigDecimal realCfmqty = cfmqty;
                            // Worked example: qty2 10 under three suppliers at 33.33, precision 0.
                            // Each share is 3.333, rounded to 3. The first two rows take 3 each
                            // and the running sum reaches 6. The third is the last counted row, 3
                            // differs from 10, so it takes 10 minus 6, which is 4.
                            if (size == i && cfmqty.compareTo(qty2) != 0) {
                                realCfmqty = qty2.subtract(hascfmamount);
                            } else {
                                hascfmamount = hascfmamount.add(cfmqty);
                            }
                            setQuoObjPropertyValue(quoobj, "cfmqty2", realCfmqty);

                            // With ladder pricing on and ladder data present, the price is matched
                            // to the confirmed quantity. It is stored as cfmprice2 for tax type 2
                            // and as cfmtaxprice2 otherwise, and the other price is derived from
                            // the quoted tax rate. setResult runs with flag false so the quoted
                            // prices do not overwrite the ladder price.
                            if ("1".equals(openladder)) {//阶梯价
                                String ladderinfo = quoobj.getString("ladderinfo2_tag");
                                if (!StringUtils.isBlank(ladderinfo)) {
                                    List<LadderPriceInfo> ladderinfos = SerializationUtils
                                            .fromJsonStringToList(ladderinfo, LadderPriceInfo.class);
                                    BigDecimal price = LadderPriceHelper.matchPrice(ladderinfos, taxtype, realCfmqty);
                                    BigDecimal cfmTaxRate = CommonUtil.getBigDecimalPro(quoobj.get("taxrate2"));
                                    quoobj.set("cfmtaxrate2", cfmTaxRate);
                                    quoobj.set("cfmtaxrateid2", quoobj.get("taxrateid2"));
                                    // Percent to fraction, so a tax rate of 13 becomes 0.13 and
                                    // the divisor or multiplier below becomes 1.13.
                                    cfmTaxRate = cfmTaxRate.movePointLeft(2);
                                    BigDecimal taxRate = CalConstant.BIGDECIMAL_ONE.add(cfmTaxRate);
                                    entryMap.put("2".equals(taxtype) ? "cfmprice2" : "cfmtaxprice2", price);
                                    calculatePriceInfoByTaxType(taxType, quoobj, taxRate, scaleNum, entryMap, cfmTaxRate);
                                    setResult(String.valueOf(quoobj.get("result2")), quoobj, false);
                                    // continue leaves this iteration here, so the amount deltas
                                    // for a ladder-priced row are collected before it.
                                    preDealAdoptInfo(midResultMap, "cfmamount2", oldcfmamount,
                                            quoobj.getBigDecimal("cfmamount2"), quoobj);
                                    preDealAdoptInfo(midResultMap, "cfmtaxamount2", oldcfmtaxamount,
                                            quoobj.getBigDecimal("cfmtaxamount2"), quoobj);
                                    continue;
                                }
                            }
                            //价格信息会覆盖
                            setResult(String.valueOf(quoobj.get("result2")), quoobj, true);
                        } else {
                            // Without a rate the entry holds imported values: cfmqty2, cfmtaxrate2
                            // and cfmtaxrateid2 are applied as given. A null imported tax rate
                            // counts as 0, and the quote currency's price precision becomes the
                            // scale when the row has a currency.
                            Object value = entryMap.get("cfmqty2");
                            setQuoObjPropertyValue(quoobj, "cfmqty2", value);
                            BigDecimal cfmTaxRate = (BigDecimal) entryMap.get("cfmtaxrate2");
                            quoobj.set("cfmtaxrate2", entryMap.get("cfmtaxrate2"));
                            quoobj.set("cfmtaxrateid2", entryMap.get("cfmtaxrateid2"));
                            DynamicObject quotecurr = quoobj.getDynamicObject("quotecurr2");
                            cfmTaxRate = cfmTaxRate == null ? BigDecimal.ZERO : cfmTaxRate.movePointLeft(2);
                            if (quotecurr != null) {
                                scaleNum = quotecurr.getInt("priceprecision");
                            }
                            if ("1".equals(openladder)) {//阶梯价
                                String ladderinfo = quoobj.getString("ladderinfo2_tag");
                                if (!StringUtils.isBlank(ladderinfo)) {
                                    List<LadderPriceInfo> ladderinfos = SerializationUtils
                                            .fromJsonStringToList(ladderinfo, LadderPriceInfo.class);
                                    // With ladder pricing, the ladder price for the imported
                                    // quantity replaces the imported price in the entry before the
                                    // other price is derived.
                                    BigDecimal price = LadderPriceHelper.matchPrice(ladderinfos, taxtype, (BigDecimal) value);
                                    entryMap.put("2".equals(taxtype) ? "cfmprice2" : "cfmtaxprice2", price);
                                }
                            }
                            BigDecimal taxRate = CalConstant.BIGDECIMAL_ONE.add(cfmTaxRate);
                            calculatePriceInfoByTaxType(taxType, quoobj, taxRate, scaleNum, entryMap, cfmTaxRate);
                            setResult(String.valueOf(quoobj.get("result2")), quoobj, false);
                        }
                    } else {
                        // Any result other than 1 goes through setResult with flag true. Result 2
                        // zeroes the confirmed fields, and other values leave them untouched.
                        setResult(String.valueOf(quoobj.get("result2")), quoobj, true);
                    }
                } else {
                    // No entry for this row means it is rejected and its confirmed fields are
                    // zeroed.
                    setQuoObjPropertyValue(quoobj, "result2", "2");
                    setResult("2", quoobj, true);
                }

            }

            // Every row that reaches this point records its amount change for its quote bill. The
            // ladder rows recorded theirs before their continue.
            BigDecimal newcfmamount = quoobj.getBigDecimal("cfmamount2");
            BigDecimal newcfmtaxamount = quoobj.getBigDecimal("cfmtaxamount2");
            preDealAdoptInfo(midResultMap, "cfmamount2", oldcfmamount, newcfmamount, quoobj);
            preDealAdoptInfo(midResultMap, "cfmtaxamount2", oldcfmtaxamount, newcfmtaxamount, quoobj);
        }
    }

    /**
     * Derives the missing confirmed price by tax type. For tax-inclusive input, price is tax price
     * / (1 + rate). For tax-exclusive input, tax price is price × (1 + rate). For the third type,
     * price is tax price × (1 − rate). With tax price 113, rate 13 and scale 2, the first gives
     * 100.00 and the third 98.31. Any other tax type leaves the row as it is.
     */
    private void calculatePriceInfoByTaxType(String taxType, DynamicObject quoobj, BigDecimal taxRate, int scaleNum,
                                             Map<String, Object> entryMap, BigDecimal cfmTaxRate) {
        BigDecimal imortPrice = null;
        if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {//含税单价
            BigDecimal price = (BigDecimal) entryMap.get("cfmtaxprice2");
            imortPrice = price.divide(taxRate, scaleNum, RoundingMode.HALF_UP);
            quoobj.set("cfmprice2", imortPrice);
            quoobj.set("cfmtaxprice2", price);
        } else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
            BigDecimal price = (BigDecimal) entryMap.get("cfmprice2");
            imortPrice = price.multiply(taxRate).setScale(scaleNum, RoundingMode.HALF_UP);
            quoobj.set("cfmtaxprice2", imortPrice);
            quoobj.set("cfmprice2", price);
        } else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
            // The third type ignores the passed 1 + rate divisor and rebuilds its factor from the
            // fractional rate.
            taxRate = CalConstant.BIGDECIMAL_ONE.subtract(cfmTaxRate);
            BigDecimal price = (BigDecimal) entryMap.get("cfmtaxprice2");
            imortPrice = price.multiply(taxRate).setScale(scaleNum, RoundingMode.HALF_UP);
            quoobj.set("cfmprice2", imortPrice);
            quoobj.set("cfmtaxprice2", price);
        }
    }

    /**
     * Writes only non-null values, so a value missing from an imported entry keeps the row's
     * current one.
     */
    private void setQuoObjPropertyValue(DynamicObject quoobj, String property, Object value) {
        if (value != null) {
            quoobj.set(property, value);
        }
    }

    /**
     * Sets the tree flag to 0 so the next load rebuilds the tree. It then runs openData to update
     * recently closed inquiries and reloads through allotDynamicData with the given bill number.
     */
    private void fresh(String billno) {
        IPageCache cache = this.getPageCache();
        cache.put(IS_TREE_NODE_CLICK, "0");
        // 加载相关询价单
        openData();
        allotDynamicData(billno);
    }

    /**
     * Accumulates, per quote bill number, an [amount delta, tax amount delta] pair in settlement
     * currency. The old value converted by the row's exchange rate is subtracted and the new
     * converted value is added, at the row currency's amount precision. Key cfmamount2 uses slot 0
     * and any other key uses slot 1. A null old or new value is skipped, and a null exchange rate
     * counts as 1.
     */
    protected void preDealAdoptInfo(Map<String, BigDecimal[]> adoptMapInfo, String key, BigDecimal oldValue,
            BigDecimal newValue, DynamicObject rowInfo) {
        String billno = rowInfo.getString("billno2");
        int scale = rowInfo.getInt("curr2.amtprecision");
        BigDecimal exRate = rowInfo.getBigDecimal("exrate2");
        if (exRate == null) {
            exRate = BigDecimal.ONE;
        }
        BigDecimal[] valueInfos = adoptMapInfo.get(billno);
        // The first row of a bill creates a zero pair, so later rows of the same bill add to it.
        if (valueInfos == null) {
            valueInfos = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO };
            adoptMapInfo.put(billno, valueInfos);
        }
        BigDecimal prevValue = null;
        if ("cfmamount2".equals(key)) {
            prevValue = valueInfos[0];
        } else {
            prevValue = valueInfos[1];
        }
        String entryQuotation = rowInfo.getString("entryquotation2");
        if (oldValue != null) {
            prevValue = prevValue
                    .subtract(MultCurrencyCalImpl.convertByExrate(oldValue, exRate, scale, entryQuotation));
        }
        if (newValue != null) {
            prevValue = prevValue.add(MultCurrencyCalImpl.convertByExrate(newValue, exRate, scale, entryQuotation));
        }
        if ("cfmamount2".equals(key)) {
            valueInfos[0] = prevValue;
        } else {
            valueInfos[1] = prevValue;
        }
    }

    /**
     * Yes on the IP-repeat confirmation builds the comparison bill, and Yes on the adopt-all
     * confirmation adopts all suppliers. Other answers and other callback ids do nothing here.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (CONFIRMCOMPARE_ACTIONID.equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.toCompare();
            }
        }
        if ("adoptallsupplier".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.adoptAllSupplier();
            }
        }
    }

    /**
     * Shorthand that always copies the quoted prices into the confirmed fields before recomputing.
     */
    protected void setResult(String result, DynamicObject obj) {
        setResult(result, obj, true);
    }

    /**
     * Result 1 (adopted): with flag true it copies the quoted price, tax price, tax rate and tax
     * rate id into the confirmed fields and recomputes the base quantity. It then always
     * recomputes the confirmed amount and tax amount and converts both unit prices into settlement
     * currency. Result 2 (rejected) zeroes every confirmed field and clears the tax rate id. Other
     * values change nothing.
     */
    protected void setResult(String result, DynamicObject obj, boolean flag) {
        DynamicObject curr1 = (DynamicObject) this.getModel().getValue("curr");
        int settleScale = 6;
        // Settlement price precision defaults to 6 when there is no header currency or it has no
        // priceprecision property. The quote currency's amount precision below defaults the same
        // way.
        if (curr1 != null && curr1.getDynamicObjectType().getProperty("priceprecision") != null) {
            settleScale = curr1.getInt("priceprecision");
        }
        if ("1".equals(result)) {

            String taxType = String.valueOf(this.getModel().getValue("taxtype"));
            int scale = 6;
            DynamicObject curr = obj.getDynamicObject("quotecurr2");
            if (curr != null && curr.getDynamicObjectType().getProperty("amtprecision") != null) {
                scale = curr.getInt("amtprecision");
            }
            if (flag) {
                BigDecimal price = CommonUtil.getBigDecimalPro(obj.get("price2"));
                BigDecimal taxPrice = CommonUtil.getBigDecimalPro(obj.get("taxprice2"));
                BigDecimal taxRate = CommonUtil.getBigDecimalPro(obj.get("taxrate2"));
                Object taxRateId = obj.get("taxrateid2");
                obj.set("cfmprice2", price);// 确认价格等于供应商报价
                obj.set("cfmtaxprice2", taxPrice);
                obj.set("cfmtaxrate2", taxRate);
                obj.set("cfmtaxrateid2", taxRateId);
                // With a null model, the base quantity is written straight into the row instead of
                // through the model.
                updateEntryBasicQtyByLineIndex(obj, null, 0);
            }
            BigDecimal exRate = obj.getBigDecimal("exrate2");
            String entryquotation = obj.getString("entryquotation2");
            // Tells the calculator which fields on this row hold the confirmed quantity, tax rate
            // and prices.
            Map<String, String> propMap = new HashMap<>();
            propMap.put("qty", "cfmqty2");
            propMap.put("taxrate", "cfmtaxrate2");
            propMap.put("taxprice", "cfmtaxprice2");
            propMap.put("price", "cfmprice2");

            obj.set("cfmamount2", MultCurrencyCalImpl.calAmount(obj, taxType, propMap, scale));
            obj.set("cfmtaxamount2", MultCurrencyCalImpl.calTaxAmount(obj, taxType, propMap, scale));
            // The settlement-currency unit prices use the exchange rate and quotation mode stored
            // on the row.
            obj.set("excludeunittax2", MultCurrencyCalImpl.convertByExrate(obj.getBigDecimal("cfmprice2"),
                    exRate, settleScale, entryquotation));
            obj.set("includeunittax2", MultCurrencyCalImpl.convertByExrate(obj.getBigDecimal("cfmtaxprice2"),
                    exRate, settleScale, entryquotation));
        } else if ("2".equals(result)) {
            obj.set("cfmprice2", 0);
            obj.set("cfmtaxprice2", 0);
            obj.set("cfmbaseqty2", 0);
            obj.set("cfmtaxrate2", 0);
            obj.set("cfmqty2", 0);
            obj.set("cfmamount2", 0);
            obj.set("cfmtaxamount2", 0);
            obj.set("cfmtaxrateid2", null);
            obj.set("excludeunittax2", 0);
            obj.set("includeunittax2", 0);
        }
    }

    /**
     * Updates inquiries that closed recently: audited, open type 1, business status A, and an end
     * date within the last seven days. Those with supplier entries and their quote bills are set
     * to status B, InquiryUtil updates the inquiries from the quotes, the quotes are marked as
     * opened, and both sets are saved.
     */
    private void openData() {
        // 初始化查询参数
        Map<String, Map<String, Object>> quiryParams = getQuiryMap();
        // 查询询价单
        String selectFields = DynamicObjectUtil.getSelectfields("sou_inquiry", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_inquiry", "entryentity", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_inquiry", "materialentry", false);
        DynamicObject[] billColl = ORMUtil.load("sou_inquiry", selectFields, quiryParams);
        Set<String> inQuiry = new HashSet<>();
        DynamicObject quiry = null;
        DynamicObject quote = null;
        DynamicObjectCollection quiryEntry = null;
        Set<Integer> indexSet = new HashSet<>();
        for (int i = 0; i < billColl.length; i++) {
            quiry = billColl[i];
            quiryEntry = quiry.getDynamicObjectCollection("entryentity");
            // Status B is set on every loaded inquiry, but only the ones with supplier entries are
            // collected for saving.
            quiry.set("bizstatus", "B");
            if (quiryEntry != null && quiryEntry.size() > 0) {
                inQuiry.add(quiry.getString("billno"));
                indexSet.add(i);
            }
        }
        DynamicObject[] newBillColl = new DynamicObject[indexSet.size()];
        int count = 0;
        for (Integer integer : indexSet) {
            int index = integer;
            newBillColl[count] = billColl[index];
            count += 1;
        }
        // 查询报价单
        DynamicObject[] quoteColl = InquiryUtil.getQuoteBillByInquiryBillNo(new ArrayList<>(inQuiry));
        if (quoteColl != null) {
            for (int i = 0; i < quoteColl.length; i++) {
                quote = quoteColl[i];
                quote.set("bizstatus", "B");
            }
        }
        // Nothing is saved unless there are both inquiries with supplier entries and quote bills
        // for them.
        if (newBillColl.length > 0 && quoteColl != null && quoteColl.length > 0) {
            InquiryUtil.updateInquiryBill(newBillColl, quoteColl);
            updateQuoteBill(quoteColl);
            SaveServiceHelper.save(newBillColl);
            SaveServiceHelper.save(quoteColl);
        }
    }

    /**
     * Sets every quote bill to the opened-bid status and saves them in one call using the first
     * bill's type. An empty array returns before the first element is read.
     */
    private void updateQuoteBill(DynamicObject[] quoteBillObjs) {
        if (quoteBillObjs.length == 0) {
            return;
        }
        for (DynamicObject quoteBill : quoteBillObjs) {
            quoteBill.set("bizstatus", BizStatusEnum.OPENEDTHEBID.getVal());
        }
        SaveServiceHelper.save(quoteBillObjs[0].getDynamicObjectType(), quoteBillObjs);
    }

    /**
     * Builds conditions as field to {operator to value}. The enddate entry carries a ready QFilter
     * under key qfilter for the window from seven days ago to now, with both ends exclusive.
     */
    private Map<String, Map<String, Object>> getQuiryMap() {
        Map<String, Map<String, Object>> params = new HashMap<>();
        Map<String, Object> dateMap = new HashMap<>(1);
        Map<String, Object> opentypeMap = new HashMap<>(1);
        Map<String, Object> bizstatusMap = new HashMap<>(1);
        Map<String, Object> billstatusMap = new HashMap<>(1);

        Date now = TimeServiceHelper.now();
        Date beginTime = DateUtil.addDays(now, -7);
        QFilter qFilter = new QFilter("enddate", "<", now);
        qFilter.and("enddate", ">", beginTime);
        dateMap.put("qfilter", qFilter);
        opentypeMap.put("=", "1");
        bizstatusMap.put("=", "A");
        billstatusMap.put("=", "C");

        params.put("enddate", dateMap);
        params.put("opentype", opentypeMap);
        params.put("bizstatus", bizstatusMap);
        params.put("billstatus", billstatusMap);
        return params;
    }

    private void openQuoQuery(FormShowParameter param) {
        this.getView().showForm(param);
    }

    /**
     * Whole-bill adoption uses the allbilladopt caption and the callback id allbilladoptid, which
     * closedCallBack routes to billAdopSupplier.
     */
    protected void toadopt() {
        String operateName = SouCommonUtil.getOperateName("sou_comparetool", "allbilladopt", "");
        toAdoptByActionType("allbilladoptid", operateName);
    }

    /**
     * actionType becomes the close-callback id of the allot dialog, which opens non-modally only
     * when validateAdoptInquiry passes.
     */
    private void toAdoptByActionType(String actionType, String operateName) {
        if (!validateAdoptInquiry()) {
            return;
        }
        openDealPage("sou_allbilladopt", actionType, operateName, ShowType.NonModal);
    }

    /**
     * Requires a non-blank inquiry number, view rights on inquiries and quote queries for it, and
     * at least one selected inquiry row. Each failure shows its own message and returns false.
     */
    private boolean validateAdoptInquiry() {
        Object inquiryNoObj = this.getModel().getValue(INQUIRY_NO);
        String inquiryNo = inquiryNoObj == null ? null : inquiryNoObj.toString();
        if (null == inquiryNo || "".equals(inquiryNo.trim())) {
            this.getView().showConfirm(
                    ResManager.loadKDString("未获取到询价单号。", "SouCompareAssistantBatchPlugin_1", "scm-sou-formplugin",
                            new Object[0]),
                    MessageBoxOptions.OK);
            return false;
        }
        if (!validatePerm(inquiryNo)) {
            return false;
        }
        EntryGrid inquiryEntry = (EntryGrid) this.getControl(INQUIRY_ENTRYTITY);
        int[] selectRows = inquiryEntry.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择至少一条询价明细。",
                    "SouCompareAssistantBatchPlugin_20", "scm-sou-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 校验权限。
     *
     * @param inquiryNo 询价单号。
     * @return boolean true 有权限 / false 无权限。
     */
    protected boolean validatePerm(String inquiryNo) {
        DynamicObjectCollection selectDatas = QueryServiceHelper.query("sou_inquiry", "id",
                new QFilter[]{new QFilter("billno", "=", inquiryNo)});
        List<String> errMsgList = new ArrayList<>();
        // When no inquiry has this number the check passes, and only the first match is checked.
        if (selectDatas.size() > 0) {
            if (!SouPermUtil
                    .hasSouBillViewRightForOrg((selectDatas.get(0)).getLong("id"), "sou_inquiry", "sou_inquiry")) {
                errMsgList.add(ResManager.loadKDString("没有“询价单”的“查询”权限。",
                        "SouCompareAssistantBatchPlugin_14",
                        "scm-sou-formplugin", new Object[0]));
            }
            if (!SouPermUtil
                    .hasSouBillViewRightForOrg((selectDatas.get(0)).getLong("id"), "sou_inquiry", "sou_quote")) {
                errMsgList.add(ResManager.loadKDString("没有“报价查询”的“查询”权限。",
                        "SouCompareAssistantBatchPlugin_15",
                        "scm-sou-formplugin", new Object[0]));
            }
            // 有缺失权限时，提示缺失权限列表
            String errMsg = String.join("，", errMsgList);
            if (!errMsg.isEmpty()) {
                this.getView().showErrorNotification(errMsg);
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the allot dialog's parameters from the selected inquiry rows and opens it. srcentryid
     * is a JSON map from each row's source entry id to its grid index. In multi-supplier mode
     * resultSupplierIds lists the suppliers that quoted on every selected row. The validation
     * service checks the inquiry entries in mode 3 first, and the dialog stays closed when that
     * check fails.
     */
    private void openDealPage(String pageKey, String actionId, String operateName, ShowType showType) {
        DynamicObjectCollection inquiryCols = this.getModel().getEntryEntity(INQUIRY_ENTRYTITY);

        EntryGrid inquiryEntry = (EntryGrid) this.getControl(INQUIRY_ENTRYTITY);
        int[] selectRows = inquiryEntry.getSelectRows();
        List<Integer> selectRowList = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            // Selections on the last inquiry row are dropped, so selecting only that row gives the
            // select-at-least-one-row message.
            if (selectRow != inquiryCols.size() - 1) {
                selectRowList.add(selectRow);
            }
        }
        if (selectRowList.isEmpty()) {
            this.getView().showMessage(ResManager.loadKDString("请选择至少一条询价明细。",
                    "SouCompareAssistantBatchPlugin_20", "scm-sou-formplugin", new Object[0]));
            return;
        }
        String srcEntryId;

        Map<String, Integer> srcEntryIdMap = new HashMap<>(selectRowList.size());
        Map<String, List<Long>> srcEntryIdSupplierIdMap = new HashMap<>(selectRowList.size());
        DynamicObject row;
        Set<Long> inquiryEntryIds = new HashSet<>(selectRowList.size());

        String inquiryno = this.getModel().getDataEntity().getString(INQUIRY_NO);


        // Each kept row's inquiry entry id is validated, but rows without a source entry id add no
        // suppliers and no index mapping.
        for (Integer rowIndex : selectRowList) {
            row = inquiryCols.get(rowIndex);
            srcEntryId = row.getString("srcentryid1");
            // 校验询价单
            long inquiryentryid = row.getLong("inquiryentryid1");
            inquiryEntryIds.add(inquiryentryid);

            if (rowIndex == inquiryCols.size() || srcEntryId == null || "".equals(srcEntryId)) {
                continue;
            }
            DynamicObjectCollection quoteEntry = row.getDynamicObjectCollection("quote_entry");
            for (DynamicObject quote : quoteEntry) {
                long supplierId = quote.getLong("supplier2_id");
                List<Long> supplierIds = srcEntryIdSupplierIdMap.get(srcEntryId);
                if (supplierIds == null) {
                    supplierIds = new ArrayList<>(1);
                    srcEntryIdSupplierIdMap.put(srcEntryId, supplierIds);
                }
                supplierIds.add(supplierId);
            }

            srcEntryIdMap.put(srcEntryId, rowIndex);
        }
        ISouToCompareValidateService souToCompareValidateService =
                (ISouToCompareValidateService) ServiceFactory.getService(ISouToCompareValidateService.class);
        SouInquiryValidateInfo souInquiryValidateInfo = souToCompareValidateService
                .effectiveInquiryEntry(inquiryno, inquiryEntryIds, "3");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection inquiryEntryRows = dataEntity.getDynamicObjectCollection(INQUIRY_ENTRYTITY);
        souInquiryValidateInfo.setEntryIdPropertyName("inquiryentryid1");
        souInquiryValidateInfo.setMaterialNamePropertyName("materialnametext1");
        souInquiryValidateInfo.setOperationName(operateName);
        souInquiryValidateInfo.setCompareNoPropertyName("comparebillno1");
        SouInquiryValidateInfoHelper.parseSouInquiryValidateInfo(inquiryEntryRows, inquiryEntryIds,
                souInquiryValidateInfo);
        if (!souInquiryValidateInfo.getSuccess()) {
            this.getView().showTipNotification(souInquiryValidateInfo.getMessage());
            return;
        }

        List<Long> resultSupplierIds = null;
        // The intersection narrows the first row's list in place. For example rows quoted by
        // suppliers {1,2,3} and {2,3,4} leave {2,3}.
        if ("adoptmultsupplier".equals(actionId)) {
            // 统计所选明细共同的供应商id
            for (Map.Entry<String, List<Long>> next : srcEntryIdSupplierIdMap.entrySet()) {
                List<Long> value = next.getValue();
                if (resultSupplierIds == null) {
                    resultSupplierIds = value;
                } else {
                    resultSupplierIds.retainAll(value);
                }
            }
        }

        String inquiryNo = this.getModel().getValue(INQUIRY_NO).toString();
        Map<String, Object> paramMap = new HashMap<>();
        DynamicObject inquiryObj = getInquiryObjByBillNo(inquiryNo);
        // The settlement currency id and the inquiry's bill date and title are passed so the
        // dialog can work in the same context.
        long currId = this.getModel().getDataEntity(true).getLong("curr_id");
        paramMap.put("inquirytitle", inquiryObj.getString("inquirytitle"));
        paramMap.put(INQUIRY_NO, inquiryNo);
        paramMap.put("currId", currId);
        paramMap.put("billDate", inquiryObj.getDate("billdate"));
        paramMap.put("srcentryid",
                SerializationUtils.toJsonString(srcEntryIdMap == null ? new HashMap<>() : srcEntryIdMap));
        paramMap.put("adoptsuppliertype", actionId);
        paramMap.put("resultSupplierIds",
                SerializationUtils.toJsonString(resultSupplierIds == null ? new ArrayList<>() : resultSupplierIds));

        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap,
                new CloseCallBack(this, actionId), showType));
    }

    /**
     * Builds the comparison bill from adopted quotes. It checks the inquiry number and view rights
     * for inquiries, quotes and comparison bills, collects the inquiry rows that have an adopted
     * quote, validates them, and lets a new adoption model create the target bills. When it
     * succeeds it opens the bill, writes compared quantities back to the quotes, drops the cached
     * inquiry and flag, and reloads with an empty number.
     */
    protected void toCompare() {
        Object inquiryNo = this.getModel().getValue(INQUIRY_NO);
        if (null == inquiryNo || "".equals(inquiryNo.toString())) {
            this.getView().showConfirm(
                    ResManager.loadKDString("未获取到询价单号。", "SouCompareAssistantBatchPlugin_1", "scm-sou-formplugin",
                            new Object[0]),
                    MessageBoxOptions.OK);
            return;
        }
        if (!validatePerm(inquiryNo.toString())) {
            return;
        }
        // The bunch marker is read and removed at once, so it applies to this call only.
        String bunch = this.getView().getPageCache().get("bunch");
        this.getView().getPageCache().remove("bunch");
        String operateName = SouCommonUtil.getOperateName("sou_comparetool", StringUtils.isNull(bunch) ? "tocompare" : bunch, "");
        String inquiryNoStr = inquiryNo.toString();
        DynamicObjectCollection selectDatas = QueryServiceHelper.query("sou_inquiry", "id",
                new QFilter[]{new QFilter("billno", "=", inquiryNoStr)});
        // An unknown inquiry number also gives the missing-comparison-right message.
        if (selectDatas.isEmpty() || !SouPermUtil
                .hasSouBillViewRightForOrg(selectDatas.get(0).getLong("id"), "sou_inquiry",
                        "sou_compare")) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("没有“比价单”的“查询”权限。", "SouCompareAssistantBatchPlugin_13",
                            "scm-sou-formplugin", new Object[0]));
            return;
        }
        Set<String> sourceIds = new HashSet<>(16);
        Set<Long> inquiryEntryIds = new HashSet<>(16);
        obtainQuoteEntrySourceIds(sourceIds, inquiryEntryIds,bunch);
        // The model created here is the one createCompareBillEntry and writeBackQuoData use while
        // toTargetBill runs.
        adoptionModel = createAdoptionModel();
        adoptionModel.getSourceEntryIds().addAll(sourceIds);
        if (sourceIds.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有可采纳的询价单明细。", "SouCompareAssistantBatchPlugin_31",
                            "scm-sou-formplugin", new Object[0]));
            return;
        }
        ISouToCompareValidateService souToCompareValidateService =
                (ISouToCompareValidateService) ServiceFactory.getService(ISouToCompareValidateService.class);

        SouInquiryValidateInfo souInquiryValidateInfo = souToCompareValidateService
                .effectiveInquiryEntry(inquiryNoStr, inquiryEntryIds, bunch != null ? "3" : "2");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection inquiryEntryRows = dataEntity.getDynamicObjectCollection(INQUIRY_ENTRYTITY);
        souInquiryValidateInfo.setEntryIdPropertyName("inquiryentryid1");
        souInquiryValidateInfo.setMaterialNamePropertyName("materialnametext1");
        souInquiryValidateInfo.setOperationName(operateName);
        souInquiryValidateInfo.setCompareNoPropertyName("comparebillno1");
        SouInquiryValidateInfoHelper.parseSouInquiryValidateInfo(inquiryEntryRows, inquiryEntryIds,
                souInquiryValidateInfo);
        if (!souInquiryValidateInfo.getSuccess()) {
            this.getView().showTipNotification(souInquiryValidateInfo.getMessage());
            return;
        }
        // When validation names an existing comparison bill, it is loaded and passed to
        // toTargetBill. Otherwise null is passed.
        String compareBillNo = souInquiryValidateInfo.getCompareNo();
        DynamicObject compare = null;
        if (StringUtils.isNotEmpty(compareBillNo)) {
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("sou_compare", new QFilter[]{new QFilter("billno", "=", compareBillNo)}, null, 1);
            if (!pkIds.isEmpty()) {
                compare = BusinessDataServiceHelper.loadSingle(pkIds.get(0), "sou_compare");
            }
        }
        Object[] objs = adoptionModel.toTargetBill(inquiryNoStr, compare, this);
        if (objs.length > 0) {
            openComparePage(objs);
            writeBackQuoData();
            this.getPageCache().remove(INQUIRY_NO);
            this.getPageCache().remove(IS_TREE_NODE_CLICK);
            allotDynamicData("");
        } else {
            this.getView().showConfirm(
                    ResManager.loadKDString("请选中一张询价单。", "SouCompareAssistantBatchPlugin_3", "scm-sou-formplugin",
                            new Object[0]),
                    MessageBoxOptions.OK);
        }
    }

    /**
     * Fills ssourceIds with the source entry ids of inquiry rows that have at least one quote with
     * result2 1, and inquiryEntryIds with their inquiry entry ids. Only bunch with rows selected
     * limits the scan to the selection, and every other case scans all rows. A row whose inquiry
     * entry id is 0 contributes its adopted quote entry and bill ids, which are resolved
     * afterwards. The 0 itself is removed.
     */
    private void obtainQuoteEntrySourceIds(Set<String> ssourceIds, Set<Long> inquiryEntryIds, String bunch) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection inquiryEntryRows = dataEntity.getDynamicObjectCollection(INQUIRY_ENTRYTITY);
        EntryGrid inquiryEntryGrid = (EntryGrid) this.getControl(INQUIRY_ENTRYTITY);
        int[] selectRows = inquiryEntryGrid.getSelectRows();
        List<DynamicObject> targetRows = new ArrayList<>();
        if (selectRows.length > 0 && bunch != null) {
            for (int selectRow : selectRows) {
                DynamicObject row = inquiryEntryRows.get(selectRow);
                if (row != null) {
                    targetRows.add(row);
                }
            }
        } else {
            targetRows.addAll(inquiryEntryRows);
        }
        Set<Long> fallbackQuoteEntryIds = new HashSet<>();
        Set<Long> fallbackQuoteBillIds = new HashSet<>();
        for (DynamicObject inquiryEntryRow : targetRows) {
            String srcentryid1 = inquiryEntryRow.getString("srcentryid1");
            DynamicObjectCollection quoteEntry = inquiryEntryRow.getDynamicObjectCollection("quote_entry");
            Set<DynamicObject> adoptedEntries =
                    quoteEntry.stream().filter(q -> "1".equals(q.getString("result2"))).collect(Collectors.toSet());
            // 判断是否有报价单明细被采纳，然后获取报价单明细源单id
            if (!StringUtils.isNotEmpty(srcentryid1) || adoptedEntries.isEmpty()) {
                continue;
            }

            ssourceIds.add(srcentryid1);
            long inquiryEntryId = inquiryEntryRow.getLong("inquiryentryid1");
            inquiryEntryIds.add(inquiryEntryId);
            // 询价单明细ID为空时，记录已采纳报价的分录ID和单据ID，用于反查询价单明细ID
            if (inquiryEntryId == 0) {
                for (DynamicObject adopted : adoptedEntries) {
                    String entryId2 = adopted.getString("entryid2");
                    String billId2 = adopted.getString("billid2");
                    if (StringUtils.isNotEmpty(entryId2)) {
                        try {
                            fallbackQuoteEntryIds.add(Long.parseLong(entryId2));
                        } catch (NumberFormatException ignored) {
                            // 报价分录ID不是数字时直接跳过
                        }
                    }
                    if (StringUtils.isNotEmpty(billId2)) {
                        try {
                            fallbackQuoteBillIds.add(Long.parseLong(billId2));
                        } catch (NumberFormatException ignored) {
                            // 报价单ID不是数字时直接跳过
                        }
                    }
                }
            }
        }
        inquiryEntryIds.remove(0L);
        if (!fallbackQuoteEntryIds.isEmpty()) {
            fillMissingInquiryEntryIds(fallbackQuoteEntryIds, fallbackQuoteBillIds, inquiryEntryIds);
        }
    }
    /**
     * 根据报价单分录ID反查询价单明细ID：先取报价单分录上的询价单明细ID，取不到的再通过单据联查上游分录。
     *
     * @param quoteEntryIds 报价单分录ID
     * @param quoteBillIds 报价单ID
     * @param inquiryEntryIds 询价单明细ID
     */
    private void fillMissingInquiryEntryIds(
            Set<Long> quoteEntryIds, Set<Long> quoteBillIds, Set<Long> inquiryEntryIds) {
        Set<Long> hitQuoteEntryIds = new HashSet<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("fillInquiryEntryIds", "sou_quote",
                "materialentry.id,materialentry.inquiryentryid",
                new QFilter[] {
                        new QFilter("materialentry.id", "in", quoteEntryIds)}, null, -1)) {
            for (Row row : ds) {
                long quoteEntryId = row.getLong("materialentry.id");
                long inquiryEntryId = row.getLong("materialentry.inquiryentryid");
                // First pass: the quote's material entries may store the inquiry entry id
                // directly. Entries whose value is 0 stay missing.
                if (inquiryEntryId != 0) {
                    hitQuoteEntryIds.add(quoteEntryId);
                    inquiryEntryIds.add(inquiryEntryId);
                }
            }
        }
        Set<Long> missingEntryIds = new HashSet<>(quoteEntryIds);
        missingEntryIds.removeAll(hitQuoteEntryIds);
        // Second pass: the missing quote entries are traced upstream through the conversion link
        // records with botp_track_only_dirt_link set, and the entry id of each source node found
        // is added.
        if (!missingEntryIds.isEmpty() && !quoteBillIds.isEmpty()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("botp_track_only_dirt_link", "true");
            List<BFRowLinkUpNode> linkUpNodes =
                    BFTrackerServiceHelper.loadLinkUpNodes(
                            "sou_quote", "materialentry", quoteBillIds.toArray(new Long[0]),
                            missingEntryIds.toArray(new Long[0]), option);
            for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
                linkUpNode.getSNodes().forEach((key, value) -> inquiryEntryIds.add(value.getRowId().getEntryId()));
            }
        }
    }

    /**
     * Creates a model over the current data entity for sou_comparetool. An inquiryEntryIds custom
     * parameter, a JSON list of longs, limits it to those material entries, and the quote entry
     * ids kept in the page cache are handed over too.
     */
    private AdoptionModel createAdoptionModel() {
        AdoptionModel model = new AdoptionModel("sou_comparetool", this.getModel().getDataEntity(true));
        Object inquiryEntryIdStr = getView().getFormShowParameter().getCustomParams().get("inquiryEntryIds");
        if (inquiryEntryIdStr != null) {
            List<?> inquiryEntryIds = SerializationUtils.fromJsonStringToList(inquiryEntryIdStr.toString(), Long.class);
            if (!inquiryEntryIds.isEmpty()) {
                model.setqFilter(new QFilter("materialentry.id", "in", inquiryEntryIds));
            }
        }
        model.setQuoteEntryIdsFromPageCache(getPageCache());
        return model;
    }

    /**
     * Delegates with source 1, the source this plugin uses in every overload below.
     */
    public void setQuoEntry(DynamicObject billObj) {
        setQuoEntry(billObj, 1);
    }

    /**
     * 过滤已生成已提交或已审核比价单的询价单。
     *
     * @param inquiryNoList 询价单号集合。
     * @return 剔除已生成已提交或已审核比价单后的询价单号集合
     */
    private List<String> getValideInquirno(List<String> inquiryNoList) {
        List<String> status = new ArrayList<>(2);
        status.add(BillStatusEnum.SUBMIT.getVal());
        status.add(BillStatusEnum.AUDIT.getVal());
        DataSet dataSet =
                QueryServiceHelper.queryDataSet(
                        RequestContext.get().getTraceId(),
                        "sou_compare",
                        "inquiryno",
                        new QFilter[] {
                                new QFilter(INQUIRY_NO, "in", inquiryNoList).and("billstatus", "in", status)
                        },
                        "id");
        try {
            dataSet.forEach(
                    row -> {
                        String inquiryno = row.getString(INQUIRY_NO);
                        // Every occurrence of an inquiry number that has a submitted or audited
                        // comparison bill is removed. The list passed in is changed in place and
                        // also returned.
                        inquiryNoList.removeIf(billno -> billno.equals(inquiryno));
                    });

        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return inquiryNoList;
    }

    /**
     * Delegates with no second argument.
     */
    public DynamicObject createCompareBillHead(DynamicObject inquiry) {
        return createCompareBillHead(inquiry, null);
    }

    /**
     * Passes the current inquiry number and source 1.
     */
    @Override
    public void createCompareQuoEntry(DynamicObject billObj, String entryKey) {
        createCompareQuoEntry(billObj, entryKey, this.getModel().getValue(INQUIRY_NO), 1);
    }

    @Override
    public void createCompareBillEntry(DynamicObject billObj, String entryKey) {
        createCompareBillEntry(billObj, entryKey, 1);
    }

    /**
     * Forwards to the adoption model with this plugin as callback. Without a model nothing is
     * created.
     */
    @Override
    public void createCompareBillEntry(DynamicObject billObj, String entryKey, int source) {
        if (adoptionModel != null) {
            adoptionModel.createCompareBillEntry(billObj, entryKey, this, source);
        }
    }

    /**
     * 打开比价单界面。
     *
     * @param objs 比价单集合。
     */
    private void openComparePage(Object[] objs) {
        if (objs == null) {
            return;
        }
        BillShowParameter param;
        // Only a single bill is opened, in edit mode in a new main tab, and several bills open
        // nothing. The primary key is cast to Long.
        if (objs.length == 1) {
            param = BillFormUtil.assembleShowBillFormParam("sou_compare", ShowType.MainNewTabPage, OperationStatus.EDIT,
                    (Long) ((DynamicObject) objs[0]).getPkValue(), null, null);
            this.getView().showForm(param);
        }
    }

    /**
     * 回写报价单比价数量。
     */
    private void writeBackQuoData() {
        // 回写操作
        Map<String, List<String>> writeBackProMap = new HashMap<>();
        List<String> proList = new ArrayList<>();
        proList.add("sumcompareqty");
        // 回写报价单集合比价数量
        writeBackProMap.put("materialentry", proList);
        // The compare quantity on quote material entries is written back for the entry ids and
        // quantities the adoption model collected while building the bill.
        WriteBackUtil.writeBackBill("sou_quote", writeBackProMap, adoptionModel.getQuoEntryIdList(),
                adoptionModel.getQuoEntryId_CompareQty(), "audit");
    }

    /**
     * Key of the form inquiryno_srcentryid, for example INQ01_123. A missing part appears as the
     * text null.
     */
    protected String getInquiryKey(DynamicObject obj) {
        StringBuilder inquiryKeySb = new StringBuilder();
        inquiryKeySb.append(obj.getString(INQUIRY_NO)).append('_').append(obj.get("srcentryid"));
        return inquiryKeySb.toString();
    }

    /**
     * Empties all five grids when the quote grid exists, then clears every field placed in the two
     * inquiry header panels. Panel keys that are not model properties are skipped.
     */
    @Override
    protected void deleteViewEntry() {
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entity = dataModel.getEntryEntity(QUOTE_ENTRYTITY);
        if (entity != null) {
            dataModel.deleteEntryData(QUOTE_ENTRYTITY);
            dataModel.deleteEntryData(QUOTESUM_ENTRYTITY);
            dataModel.deleteEntryData(RECENTLY_ENTRYTITY);
            dataModel.deleteEntryData(COMPARE_ENTRYTITY);
            dataModel.deleteEntryData(INQUIRY_ENTRYTITY);
        }
        Container inquirybaseContainer = this.getControl("inquirybasepanel");
        Container inquiryquoContainer = this.getControl("inquiryquopanel");
        List<String> inquirybaseList = DynamicObjectUtil.getContainerProperties(inquirybaseContainer);
        for (int i = 0; i < inquirybaseList.size(); i++) {
            IDataEntityProperty property = dataModel.getProperty(inquirybaseList.get(i));
            if (property != null) {
                dataModel.setValue(inquirybaseList.get(i), null);
            }
        }
        List<String> inquiryquoList = DynamicObjectUtil.getContainerProperties(inquiryquoContainer);
        for (int i = 0; i < inquiryquoList.size(); i++) {
            IDataEntityProperty property = dataModel.getProperty(inquiryquoList.get(i));
            if (property != null) {
                dataModel.setValue(inquiryquoList.get(i), null);
            }
        }

    }

    /**
     * Combines the cached org and audited-status conditions with AdoptionHelper's defaults for
     * this inquiry, with the defaults winning on key clashes. It loads quotes ordered by source
     * entry, then audit date.
     */
    @Override
    protected Map<String, Object> getQuoteByInquiry(String inquiryNo) {
        Map<String, Map<String, Object>> quoParams = buildCondition();
        quoParams.putAll(AdoptionHelper.getQuoteDefaultParam(inquiryNo));
        String orderBys = "materialentry.srcentryid asc,auditdate asc";
        return getQuoteByInquiryFromDB("sou_quote", quoParams, orderBys);
    }

    /**
     * Recreates the adoption model on every call. When no adopt type is cached and the conditions
     * name an inquiry through =, the type comes from that inquiry's adoptrule via the model's rule
     * table and is cached. Later loads reuse it until a query or a tree click removes it.
     */
    protected Map<String, Object> getQuoteByInquiryFromDB(String entityName,
                                                          Map<String, Map<String, Object>> params, String orderBys) {
        String adoptType = this.getPageCache().get("adoptType");
        adoptionModel = createAdoptionModel();
        if (params != null) {
            Map<String, Object> map = params.get(INQUIRY_NO);
            if (map != null) {
                String inquiryNo = String.valueOf(map.get("="));
                if (StringUtils.isEmpty(adoptType) && StringUtils.isNotEmpty(inquiryNo)) {
                    DynamicObject bill =
                            QueryServiceHelper.queryOne("sou_inquiry", "adoptrule",
                                    new QFilter[]{new QFilter("billno", "=", inquiryNo)});
                    if (bill != null) {
                        adoptType = adoptionModel.getRule().getRule(bill.getString("adoptrule"));
                        this.getPageCache().put("adoptType", adoptType);
                    }
                }
            }
        }
        adoptionModel.initDataSource(entityName, params, orderBys,
                getQuoteInfoBlackMap(), adoptType);
        return adoptionModel.getData();
    }

    /**
     * 构建询价明细的供应商列
     *
     * @param quoteSupCollections 供应商集合。
     * @param supColumnInfo       列集合。
     * @return 供应商和列名的对应关系。
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> buildEntrySupColumns(DynamicObjectCollection quoteSupCollections, List<String> supColumnInfo) {
        Map<String, String> supColumnNameMap = new HashMap<>(8);
        Map<String, String> supColumnRelation = new HashMap<>(8);
        DynamicObjectCollection specifiedSupCol = null;
        String supscope = (String) this.getModel().getValue("supscope");
        if (SouSupScopeEnum.SPECIFIED.getVal().equals(supscope)) {
            QFilter billnoFilter = new QFilter("billno", "=", this.getModel().getValue(INQUIRY_NO));
            specifiedSupCol = QueryServiceHelper.query("sou_inquiry", "entryentity.supplier.id,entryentity.supplier.name",
                    new QFilter[]{billnoFilter}, null);
        }

        EntryGrid inquiryGrid = (EntryGrid) getView().getControl(INQUIRY_ENTRYTITY);

        if (supColumnInfo != null) {
            int i = 0;
            for (String supColumn : supColumnInfo) {
                String columnName = ResManager.loadKDString("供应商", "SouCompareAssistantBatchPlugin_5",
                        "scm-sou-formplugin", new Object[0]);
                String simpleName = "";
                if (i < quoteSupCollections.size()) {
                    DynamicObject quoteSup = quoteSupCollections.get(i);
                    simpleName = quoteSup.getString("supplierName");
                    // A blank supplier name keeps the generic supplier caption and is not cached,
                    // so setColumn later drops that column from the export.
                    if (simpleName != null && !simpleName.trim().isEmpty()) {
                        columnName = simpleName;
                        supColumnNameMap.put(supColumn, columnName);
                    }
                    supColumnRelation.put(supColumn, quoteSup.getString("supplier"));
                    LocaleString localStr = new LocaleString(columnName);

                    inquiryGrid.setColumnProperty(supColumn, "header", localStr);
                    inquiryGrid.setColumnProperty(supColumn, "text-align", "left");
                    this.getView().setVisible(Boolean.TRUE, supColumn);
                } else if ((null != specifiedSupCol) && SouSupScopeEnum.SPECIFIED.getVal().equals(supscope)) {
                    for (DynamicObject specifiedSup : specifiedSupCol) {
                        String specifiedSupId = specifiedSup.getString("entryentity.supplier.id");
                        if (!supColumnRelation.values().contains(specifiedSupId)) {
                            supColumnRelation.put(supColumn, specifiedSup.getString("entryentity.supplier.id"));
                            columnName = specifiedSup.getString("entryentity.supplier.name");
                            supColumnNameMap.put(supColumn, columnName);
                            LocaleString localStr = new LocaleString(columnName);
                            inquiryGrid.setColumnProperty(supColumn, "header", localStr);
                            inquiryGrid.setColumnProperty(supColumn, "text-align", "left");
                        }
                    }
                    this.getView().setVisible(Boolean.FALSE, supColumn);
                } else {
                    this.getView().setVisible(Boolean.FALSE, supColumn);
                }
                i++;
            }
        }
        if (supColumnInfo != null) {
            // Cached names of every supplier column are removed before the new ones are stored, so
            // names from a previous inquiry do not reach the export.
            supColumnInfo.forEach(c -> getPageCache().remove(c));
        }
        if (!supColumnNameMap.isEmpty()) {
            this.getPageCache().put(supColumnNameMap);
        }
        return supColumnRelation;
    }

    protected void buildQuoHeadData(DynamicObjectCollection quoteCollections) {
        buildEntryData(quoteCollections, QUOTESUM_ENTRYTITY, QUOTESUM_ENTRYTITY_SUFFIX);
    }

    /**
     * Builds the inquiry sum columns through PluginProxy under SCM_SOU_COMPARETOOL_SUPCOLUMN, with
     * DefaultSouCompareToolSupColumn as the default implementation.
     */
    protected void buildInquirySumColums(Map<String, String> supColumnRelation, List<String> supColumns) {
        IDataModel model = this.getModel();
        ISouCompareToolSupColumn plugin = new DefaultSouCompareToolSupColumn();
        PluginProxy<ISouCompareToolSupColumn> pluginProxy = PluginProxy.create(plugin,
                ISouCompareToolSupColumn.class, "SCM_SOU_COMPARETOOL_SUPCOLUMN", null);
        pluginProxy.callReplaceIfPresent(impl -> {
            impl.buildInquirySumColumns(model, getMsgCancleEditNewAdmin(), supColumnRelation, supColumns);
            return null;
        });

    }

    // 构建历史最低价
    @Override
    protected void buildHisMinPriceData() {
        IDataModel model = this.getModel();
        DynamicObjectCollection inquiryEntryCols = model.getEntryEntity(INQUIRY_ENTRYTITY);
        // 获取历史最低价
        ISouCompareAssistantBatchService souCompareAssistantBatchService = getSouCompareAssistantService();
        String monthnumStr = this.getPageCache().get("monthnum");
        int monthnum = -1;
        if (!StringUtils.isEmpty(monthnumStr)) {
            monthnum = Integer.parseInt(monthnumStr);
        }
        Map<String, BigDecimal> mat_priceMap = souCompareAssistantBatchService.getMinPrice(this.getModel(), monthnum);// 最低价格的map
        for (int i = 0; i < inquiryEntryCols.size(); i++) {
            Object material = model.getValue("material1", i);
            if (null != material && material instanceof DynamicObject) {
                String materialId = ((DynamicObject) material).getPkValue().toString();
                boolean isdisposable = ((DynamicObject) material).getBoolean("isdisposable");
                if (!isdisposable) {
                    model.setValue("hisminprice", mat_priceMap.get(materialId), i);
                }
            }
        }
    }

    /**
     * Creates a new service on each call; being protected, it can be overridden to supply another
     * implementation.
     */
    protected ISouCompareAssistantBatchService getSouCompareAssistantService() {
        return new DefaultSouCompareAssistantBatchService();
    }

    // 构建上次比价价格
    @Override
    protected void buildLastComparePriceData() {
        IDataModel model = this.getModel();
        DynamicObjectCollection inquiryEntryCols = model.getEntryEntity(INQUIRY_ENTRYTITY);
        ISouCompareAssistantBatchService souCompareAssistantBatchService = getSouCompareAssistantService();
        String monthnumStr = this.getPageCache().get("monthnum");
        int monthnum = -1;
        if (!StringUtils.isEmpty(monthnumStr)) {
            monthnum = Integer.parseInt(monthnumStr);
        }
        try {
            Map<String, String> mat_billIdComparePriceMap = souCompareAssistantBatchService
                    .getLastComparePrice(this.getModel(), monthnum);
            for (int i = 0; i < inquiryEntryCols.size(); i++) {
                model.setValue("lastcompareprice", null, i);
                model.setValue("lastcompareid", null, i);
                Object material = model.getValue("material1", i);
                if (null == material || !(material instanceof DynamicObject)) {
                    continue;
                }
                String materialId = ((DynamicObject) material).getPkValue().toString();// 按采购组织和物料获取上次比价单据ID和价格
                DynamicObject purorg = (DynamicObject) model.getValue("purorg");
                String purorgId = purorg == null ? "0" : purorg.getString("id");
                String billId_priceStr = mat_billIdComparePriceMap.get(purorgId + "_" + materialId);

                // Without a header org, or without an entry for it, the matching-material entry
                // visited last in the map's iteration order is used.
                if (StringUtils.isEmpty(billId_priceStr) || "0".equals(purorgId)) {
                    // 如果没有查到值，按物料取最后一条
                    Iterator<Map.Entry<String, String>> iterator = mat_billIdComparePriceMap.entrySet().iterator();
                    Map.Entry<String, String> tail = null;
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> temp = iterator.next();
                        if (materialId.equals(temp.getKey().split("_")[1])) {
                            tail = temp;
                        }
                    }

                    if (tail != null) {
                        billId_priceStr = tail.getValue();
                    }
                }

                // Values that do not split into exactly two parts leave the row cleared. An empty
                // price part sets the price to null but still sets the bill id.
                if (StringUtils.isEmpty(billId_priceStr) || billId_priceStr == null
                        || (billId_priceStr.split("_").length != 2)) {
                    continue;
                }

                String[] billId_price = billId_priceStr.split("_");
                model.setValue("lastcompareprice",
                        StringUtils.isEmpty(billId_price[1]) ? null : new BigDecimal(billId_price[1]), i);// 上次比价价格

                model.setValue("lastcompareid", billId_price[0], i);// 上次比价单据ID
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }

    }

    // 构建上次比价价格（不清空原值）
    protected void buildLastBidPriceData() {
        IDataModel model = this.getModel();
        DynamicObjectCollection inquiryEntryCols = model.getEntryEntity(INQUIRY_ENTRYTITY);
        ISouCompareAssistantBatchService souCompareAssistantBatchService = getSouCompareAssistantService();
        String monthnumStr = this.getPageCache().get("monthnum");
        int monthnum = -1;
        if (!StringUtils.isEmpty(monthnumStr)) {
            monthnum = Integer.parseInt(monthnumStr);
        }

        try {
            Map<String, String> mat_billIdComparePriceMap = souCompareAssistantBatchService
                    .getLastComparePrice(this.getModel(), monthnum);
            for (int i = 0; i < inquiryEntryCols.size(); i++) {

                Object material = model.getValue("material1", i);
                if (null == material || !(material instanceof DynamicObject)) {
                    continue;
                }
                String materialId = ((DynamicObject) material).getPkValue().toString();// 按采购组织和物料获取上次比价单据ID和价格
                DynamicObject purorg = (DynamicObject) model.getValue("purorg");
                String purorgId = purorg == null ? "0" : purorg.getString("id");
                String billId_priceStr = mat_billIdComparePriceMap.get(purorgId + "_" + materialId);

                if (StringUtils.isEmpty(billId_priceStr) || "0".equals(purorgId)) {
                    // 如果没有查到值，按物料取最后一条
                    Iterator<Map.Entry<String, String>> iterator = mat_billIdComparePriceMap.entrySet().iterator();
                    Map.Entry<String, String> tail = null;
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> temp = iterator.next();
                        if (materialId.equals(temp.getKey().split("_")[1])) {
                            tail = temp;
                        }
                    }

                    if (tail != null) {
                        billId_priceStr = tail.getValue();
                    }
                }

                if (StringUtils.isEmpty(billId_priceStr) || (billId_priceStr.split("_").length != 2)) {
                    continue;
                }

                String[] billId_price = billId_priceStr.split("_");
                model.setValue("lastcompareprice", StringUtils.isEmpty(billId_price[1]) ? null : new BigDecimal(billId_price[1]), i);// 上次比价价格

                model.setValue("lastcompareid", billId_price[0], i);// 上次比价单据ID
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }

    }

    /**
     * Replaces a grid's rows with one row per source object. Each property is copied into the grid
     * field named property + suffix when the grid has that field. A null collection only empties
     * the grid.
     */
    protected void buildEntryData(DynamicObjectCollection collections, String entryKey, String suffix) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData(entryKey);
        if (null == collections) {
            return;
        }
        int i = 0;
        List<String> addedQuoteHead = new ArrayList<>();
        List<String> properties = DynamicObjectUtil.getEntryentityProperties(model, entryKey);
        TableValueSetter ts = new TableValueSetter();
        for (DynamicObject dynamicObject : collections) {
            if (QUOTESUM_ENTRYTITY.equals(entryKey)) {
                String quoBillno = dynamicObject.getString("billno");
                // Summary rows are deduplicated by quote bill number, and the row index advances
                // only for rows that are kept.
                if (addedQuoteHead.contains(quoBillno)) {// 汇总行去重
                    continue;
                }
                addedQuoteHead.add(quoBillno);
            }
            Map<String, Object> objectMap = DynamicObjectUtil.plainObject2Map(dynamicObject);
            for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
                if (QUOTESUM_ENTRYTITY.equals(entryKey)) {
                    // 汇总行数据进行单独处理

                    if (!entry.getKey().contains("amount") && !entry.getKey().contains("sumtax")) {
                        // Non-amount fields are copied as they are. The bill number field also
                        // pulls that bill's adopted totals from adoptQuoteInfoMap when the grid
                        // has both adopted columns.
                        if (properties.contains(entry.getKey() + suffix)) {
                            if (entry.getKey().contains("billno")) {
                                BigDecimal[] infos = adoptQuoteInfoMap.get(entry.getValue());
                                if (infos != null && infos.length == 2
                                        && properties.contains("adoptamount" + suffix)
                                        && properties.contains("adopttaxamount" + suffix)) {
                                    ts.set("adoptamount" + suffix, infos[0], i);
                                    ts.set("adopttaxamount" + suffix, infos[1], i);
                                }
                            }
                            ts.set(entry.getKey() + suffix, entry.getValue(), i);
                        }
                        continue;
                    }
                    // Fields whose key contains amount or sumtax are rebuilt as BigDecimal from
                    // their text before they are copied.
                    BigDecimal amt = new BigDecimal(entry.getValue().toString());
                    if (properties.contains(entry.getKey() + suffix)) {
                        ts.set(entry.getKey() + suffix, amt, i);
                    }
                    continue;
                }

                if (properties.contains(entry.getKey() + suffix)) {
                    ts.set(entry.getKey() + suffix, entry.getValue(), i);
                }

            }
            i++;

        }
        // The rows are created in one batch in init mode, then the view is refreshed explicitly.
        model.beginInit();
        model.batchCreateNewEntryRow(entryKey, ts);
        model.endInit();
        this.getView().updateView(entryKey);
    }

    /**
     * Copies the inquiry's values into the fields placed in the given panel, skipping null values.
     * A paycond id of 0 is written as empty, and the cast expects a Long there. defrule is always
     * set from adoptrule.
     */
    protected void buildHeadData(DynamicObject dynamicObject, String controlKey) {

        Map<String, Object> dynMap = DynamicObjectUtil.object2MapByQuery(dynamicObject);
        Container container = this.getControl(controlKey);
        IDataModel model = this.getModel();
        List<String> proHeadEntity = DynamicObjectUtil.getContainerProperties(container);
        for (String property : proHeadEntity) {
            Object value = dynMap.get(property);
            if (value != null) {
                if ("paycond".equals(property) && 0L == (Long) value) {
                    model.setValue(property, null);
                } else {
                    model.setValue(property, value);
                }
            }
        }
        model.setValue("defrule", dynamicObject.get("adoptrule"));
    }

    /**
     * Turns the query conditions cached by closedCallBack into SqlParameters. enddate is always
     * present and defaults to now. quotenum defaults to 1. bizstatus is always the opened-bid
     * status together with G.
     */
    @Override
    protected Map<String, Object> buildQuoCondition() {
        Map<String, Object> param = new HashMap<>(8);
        SqlParameter parameter;
        IPageCache cache = this.getPageCache();
        String fromDate = cache.get("fromdate");
        String pattern = "yyyy-MM-dd";
        parameter = null;
        // fromdate and enddate share one SQL parameter name. getInquiryNoByQuoInfo uses only the
        // value and the map key, turning them into end date >= from and end date <= the chosen end
        // date, or now when none was chosen.
        if (null != fromDate) {
            parameter = new SqlParameter(":a.FendDate", java.sql.Types.DATE,
                    DateUtil.string2date(fromDate, pattern));
            param.put("fromdate", parameter);
        }

        String endDate = cache.get("enddate");
        parameter = new SqlParameter(":a.FendDate", java.sql.Types.DATE,
                null != endDate ? DateUtil.string2date(endDate, pattern) : TimeServiceHelper.now());
        param.put("enddate", parameter);

        String org = cache.get("org");
        if (null != org) {
            parameter = new SqlParameter(":a.FORGID", java.sql.Types.BIGINT, Long.valueOf(org));
            param.put("org", parameter);
        }
        String inquiryNo = cache.get(INQUIRY_NO);
        if (null != inquiryNo && StringUtils.isNotEmpty(inquiryNo)) {
            // The inquiry number becomes a contains pattern, so a cached 0012 gives %0012% for the
            // like filter in getInquiryNoByQuoInfo.
            parameter = new SqlParameter(":a.finquiryno", java.sql.Types.VARCHAR, "%" + inquiryNo + "%");
            param.put(INQUIRY_NO, parameter);
        }

        String quoteNum = cache.get("quotenum");
        if (null != quoteNum) {
            param.put("quotenum", Integer.valueOf(quoteNum));
        } else {
            param.put("quotenum", 1);
        }
        String[] bizStatus = { BizStatusEnum.OPENEDTHEBID.getVal(), "G" };
        parameter = new SqlParameter(":a.Fbizstatus", java.sql.Types.VARCHAR, bizStatus);
        param.put("bizstatus", parameter);
        return param;
    }

    /**
     * Quote conditions: the cached org when one is set, and audited bills only.
     */
    private Map<String, Map<String, Object>> buildCondition() {
        Map<String, Map<String, Object>> paramMap = new HashMap<>();
        IPageCache cache = this.getPageCache();
        String org = cache.get("org");
        if (null != org) {
            Map<String, Object> orgMap = new HashMap<>(1);
            orgMap.put("=", Long.valueOf(org));
            paramMap.put("org", orgMap);
        }
        Map<String, Object> statusMap = new HashMap<>(1);
        statusMap.put("=", BillStatusEnum.AUDIT.getVal());
        paramMap.put("billstatus", statusMap);
        return paramMap;
    }

    /**
     * Resets the tree to a single root with id 0 and focuses it. treeNodeClick treats id 0 as no
     * inquiry and clears the page.
     */
    private void initAllTreeNodes() {

        TreeView treeView = (TreeView) this.getControl("treeviewap");
        TreeNode node = new TreeNode("", "0", ResManager.loadKDString("询价单", "SouCompareAssistantBatchPlugin_7",
                "scm-sou-formplugin", new Object[0]));
        treeView.deleteAllNodes();
        treeView.addNode(node);
        treeView.focusNode(node);
    }

    /**
     * The root clears the grids and the cached inquiry. Any other node id is an inquiry number,
     * loaded only when it differs from the cached one. The cached adopt type is dropped first so
     * the rule comes from that inquiry, and the flag set to 1 keeps the tree during the load.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        if (nodeId == null) {
            return;
        }
        String nodeIdStr = nodeId.toString();
        IPageCache cache = this.getPageCache();
        if (nodeIdStr.equals("0")) {
            deleteViewEntry();
            cache.remove(INQUIRY_NO);

        } else {
            this.getPageCache().remove("adoptType");
            cache.put(IS_TREE_NODE_CLICK, "1");
            cache.put(IS_TREE_NODE_CLICK, "1");
            String currNo = cache.get(INQUIRY_NO);
            if (currNo == null || !currNo.trim().equals(nodeIdStr)) {
                allotDynamicData(nodeIdStr);
                cache.put(INQUIRY_NO, nodeIdStr);
            }
        }
    }

    /**
     * 构建询价列表树形数据。
     *
     * @param inquirynoList  询价单号集合。
     * @param focusInquiryNo 聚焦询价单号。
     */
    protected void buildTreeData(List<String> inquirynoList, String focusInquiryNo) {
        TreeView treeView = (TreeView) this.getControl("treeviewap");
        initAllTreeNodes();
        List<TreeNode> treeNodes = new ArrayList<>();
        IPageCache pageCache = this.getPageCache();
        String maxcount = pageCache.get("maxcount");
        int max = 1000;
        try {
            max = StringUtils.isBlank(maxcount) ? 1000 : Integer.parseInt(maxcount);
        } catch (NumberFormatException e) {
            log.error("maxcount NumberFormatException " + e.getMessage());
        }

        for (int i = 0; i < inquirynoList.size() && i < max; i++) {
            String inquiryNo = inquirynoList.get(i);
            if (inquiryNo.trim().length() != 0) {
                TreeNode node = new TreeNode("0", inquiryNo, inquiryNo);
                treeNodes.add(node);
            }
        }
        treeView.addNodes(treeNodes);
        treeView.expand("0");
        TreeNode node = new TreeNode("0", focusInquiryNo, focusInquiryNo);
        treeView.focusNode(node);
    }

    /**
     * 根据查询条件获取询价单号。
     */
    @Override
    protected List<String> getInquiryNoByQuoInfo(Map<String, Object> parameters) {
        Object org = null;
        List<QFilter> qFilters = new ArrayList<>();
        QFilter qFilter = null;
        // Every query requires audited inquiries with a material entry in status B.
        qFilter = new QFilter("billstatus", "in", "C");
        qFilter.and("materialentry.entrybizstatus", "in", "B");
        qFilters.add(qFilter);
        if (parameters != null && !parameters.isEmpty()) {
            Iterator<Map.Entry<String, Object>> iterator = parameters.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                String key = next.getKey();
                Object value = next.getValue();
                // Only SqlParameter conditions are used. enddate gives end date <=, fromdate gives
                // end date >=, the inquiry number gives a like on billno, and supquonum gives >.
                // Plain values such as quotenum are ignored.
                if (value instanceof SqlParameter) {
                    if ("enddate".equals(key)) {
                        qFilter = new QFilter("enddate", "<=", ((SqlParameter) value).getValue());
                        qFilters.add(qFilter);
                    } else if ("fromdate".equals(key)) {
                        qFilter = new QFilter("enddate", ">=", ((SqlParameter) value).getValue());
                        qFilters.add(qFilter);
                    } else if (INQUIRY_NO.equals(key)) {
                        qFilter = new QFilter("billno", "like", ((SqlParameter) value).getValue());
                        qFilters.add(qFilter);
                    } else if ("supquonum".equals(key)) {
                        qFilter = new QFilter(key, ">", ((SqlParameter) value).getValue());
                        qFilters.add(qFilter);
                    }
                    if ("bizstatus".equals(key) || "org".equals(key)) {
                        Object value1 = ((SqlParameter) value).getValue();
                        // String arrays such as the bizstatus pair become an in condition. A
                        // single value such as the org id becomes =.
                        qFilter = new QFilter(key, value1 instanceof String[] ? "in" : "=", value1);
                        qFilters.add(qFilter);
                    }
                }
            }
            org = parameters.get("org");

        }

        ISouGroupParamerterService groupService = getSouGroupParamterService();
        QFilter filter1 = groupService.getCurrUserGroupFilter("operator", '1');
        if (filter1 != null) {
            qFilters.add(filter1);
        }

        // Without an org condition, inquiries are limited to orgs where the user may view both
        // quotes and inquiries. An empty intersection filters on org 0.
        if (null == org) {
            // 未指定组织时，取报价单和询价单查看权限组织的交集
            List<Long> quotePermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("sou_quote");
            List<Long> inquiryPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("sou_inquiry");
            quotePermissionOrgs.retainAll(inquiryPermissionOrgs);

            if (quotePermissionOrgs.isEmpty()) {
                qFilters.add(new QFilter("org", "=", 0L));
            } else {
                qFilters.add(new QFilter("org", "in", quotePermissionOrgs));
            }
        }

        String title = this.getPageCache().get("inquirytitle");
        if (StringUtils.isNotEmpty(title)) {
            qFilter.and(new QFilter("inquirytitle", "=", title));
        }

        List<String> inquirynos = new ArrayList<>();
        // Numbers are returned in descending bill-number order, so the first one, which
        // getEffectiveInquiryNos focuses, is the highest.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_inquiry", "billno",
                qFilters.toArray(new QFilter[0]), "billno desc", -1);) {
            for (Row row : dataSet) {
                inquirynos.add(row.getString("billno"));
            }
        }
        return inquirynos;

    }

    protected ISouGroupParamerterService getSouGroupParamterService() {
        return new SouGroupParamerterServiceImp();
    }

    /**
     * A selection in the inquiry grid clears the comparison and recent-price grids and requests a
     * client callback. clientCallBack then loads history for the first selected row. Clicks in the
     * quote grid only run the default handler.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid inquiryGrid = (EntryGrid) evt.getSource();
        if (INQUIRY_ENTRYTITY.equals(inquiryGrid.getEntryKey())) {
            int[] selectRows = inquiryGrid.getSelectRows();
            if (selectRows.length == 0) {
                return;
            }
            this.getView().addClientCallBack("clientCallRecentPriceBack");
            this.getModel().deleteEntryData(COMPARE_ENTRYTITY);
            this.getModel().deleteEntryData(RECENTLY_ENTRYTITY);
            this.getView().updateView(COMPARE_ENTRYTITY);
            this.getView().updateView(RECENTLY_ENTRYTITY);
        }
    }

    /**
     * Loads audited comparison bills and purchase-order history for the material of the first
     * selected inquiry row only. Rows without a material just refresh the recent-price grid.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String name = e.getName();
        if ("clientCallRecentPriceBack".equals(name)) {
            EntryGrid inquiryGrid = (EntryGrid) this.getControl(INQUIRY_ENTRYTITY);
            int[] selectRows = inquiryGrid.getSelectRows();
            if (selectRows.length == 0) {
                return;
            }
            DynamicObject row = this.getModel().getEntryRowEntity(INQUIRY_ENTRYTITY, selectRows[0]);
            DynamicObject material = row != null ? row.getDynamicObject("material1") : null;
            if (material != null) {
                ArrayList<Object> materialIds = new ArrayList<>(1);
                materialIds.add(material.getPkValue());
                allotComparePriceData(materialIds);
                DynamicObjectCollection purOrderCols = getPurOrderData(materialIds);
                buildRecentPriceData(purOrderCols);
            }
            this.getView().updateView(RECENTLY_ENTRYTITY);
        }
    }

    /**
     * Fills compareprice_entry with audited comparison bills for the given materials, limited to
     * the cached org or to every org where the user may view comparison bills. Only non-disposable
     * materials count, and the newest bills come first.
     */
    @SuppressWarnings("unchecked")
    protected void allotComparePriceData(List<Object> materialIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 计算前几个月日期
        Date date = TimeServiceHelper.now();
        String monthNum = this.getPageCache().get("monthnum");

        String org1 = this.getPageCache().get("org");
        QFilter commonFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        if (org1 != null) {
            commonFilter.and(new QFilter("org.id", "=", Long.parseLong(org1)));
        } else {
            commonFilter.and(new QFilter("org.id", "in", OrgUtil.getAllPurViewPermissionOrgs("sou_compare")));
        }
        commonFilter.and(new QFilter("materialentry.material.id", "in", materialIds));
        if (null != monthNum && !monthNum.trim().isEmpty()) {
            // A cached monthnum of 3 looks back 2 months. Without monthnum the window is 24
            // months.
            commonFilter.and(new QFilter("billdate", ">=", DateUtil.getPreviousSomeMonthStingDate(date, Integer.parseInt(monthNum) - 1)));
        } else {
            commonFilter.and(new QFilter("billdate", ">=", DateUtil.getPreviousSomeMonthStingDate(date, 24)));
        }
        commonFilter.and("materialentry.material.isdisposable", "=", Boolean.FALSE);
        //获取比价历史单据字段
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sou_comparetool");
        EntityType recentpriceEntry = (EntityType) dataEntityType.getAllEntities().get(COMPARE_ENTRYTITY);
        Set<String> selectList = new HashSet<>(64);
        MainEntityType orderType = EntityMetadataCache.getDataEntityType("sou_compare");
        Map<String, Character> blackListMap = new HashMap<>();
        EntityType materialentry = (EntityType) orderType.getAllEntities().get("materialentry");
        // The select list comes from the grid's own fields ending in 5, matched against header
        // fields and material entry fields. The entry's id is read as entryid, so each returned
        // column maps to the grid field with the same name plus 5.
        InquiryUtil.wrapSelectsByEntryPro(recentpriceEntry.getProperties(), selectList, null, blackListMap,
                orderType.getProperties(), "5");

        if (materialentry != null) {
            Map<String, String> extMap = new HashMap<>();
            extMap.put("entryid", "id");
            InquiryUtil.wrapSelectsByEntryPro(recentpriceEntry.getProperties(), selectList, extMap, blackListMap,
                    materialentry.getProperties(), "5");
        }

        String selects = StringUtil.join(selectList.toArray(), ",");
        TableValueSetter vs = new TableValueSetter();
        model.deleteEntryData(COMPARE_ENTRYTITY);
        int rowCount = 0;

        DataEntityPropertyCollection properties =
                model.getEntryEntity(COMPARE_ENTRYTITY).getDynamicObjectType().getProperties();
        try (
             DataSet dataSet =
                     QueryServiceHelper.queryDataSet(this.getPluginName(), "sou_compare", selects,
                             new QFilter[]{commonFilter}, "billdate desc,billno");) {
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                for (String field : fieldNames) {
                    String proKey = new StringBuilder(field).append("5").toString();
                    if (properties.containsKey(proKey)) {
                        vs.set(proKey, row.get(field), rowCount);
                    }
                }
                rowCount++;
            }
        }
        model.beginInit();
        model.batchCreateNewEntryRow(COMPARE_ENTRYTITY, vs);
        model.endInit();
        this.getView().updateView(COMPARE_ENTRYTITY);
    }

    /**
     * 获取采购订单信息。
     *
     * @param materialPkIds 物料主键id集合。
     * @return 查询的采购订单信息。
     */
    protected DynamicObjectCollection getPurOrderData(List<Object> materialPkIds) {
        // 获取采购订单历史
        Map<String, Character> blackListMap = new HashMap<>();
        Set<String> selectList = new HashSet<>(64);

        String monthnumStr = this.getPageCache().get("monthnum");
        // Runs the recent-price extension point with DefaultSouCompareAssistantRecentPriceSource
        // as default. The implementation fills args, whose result becomes the purchase-order
        // history.
        SouCompareAssiRecentPriceArgs args =
                new SouCompareAssiRecentPriceArgs(materialPkIds, monthnumStr, blackListMap, selectList);
        // 比价助手采购订单字段扩展点
        ISouCompareAssistantRecentPriceSource plugin = new DefaultSouCompareAssistantRecentPriceSource();
        PluginProxy<ISouCompareAssistantRecentPriceSource> pluginProxy = PluginProxy.create(plugin,
                ISouCompareAssistantRecentPriceSource.class,
                "SCM_SOU_COMPARETOOL_RECENTPRICE", null);
        pluginProxy.callReplaceIfPresent(impl -> {
            impl.doGetData(args);
            return null;
        });
        return args.getResult();
    }

    /**
     * Loads the inquiry through AdoptionHelper with both header panels, this plugin and the cached
     * title.
     */
    protected DynamicObject getInquiryObjByBillNo(String billNo) {
        Container inquiryquopanel = this.getControl("inquiryquopanel");
        Container inquirybasepanel = this.getControl("inquirybasepanel");
        return AdoptionHelper.getInquiryObjByBillNo(billNo, inquiryquopanel, inquirybasepanel, this, this.getPageCache().get("inquirytitle"));
    }

    private void buildRecentPriceData(DynamicObjectCollection purOrderCollections) {
        buildEntryData(purOrderCollections, RECENTLY_ENTRYTITY, RECENTLY_ENTRYTITY_SUFFIX);
    }

    /**
     * In the four detail grids, a hyperlink on a mapped bill column opens that bill, passing the
     * cell value as bill number and the mapped id column as key. A string id is converted to Long.
     * Unmapped columns do nothing. In the inquiry grid, the last comparison price opens the bill
     * in that row's lastcompareid, read-only in a new tab.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        EntryGrid grid = (EntryGrid) e.getSource();
        String gridKey = grid.getKey();
        int index = e.getRowIndex();
        Object val = null;
        String entityKey = null;
        String property = e.getFieldName();
        switch (gridKey) {
            case QUOTESUM_ENTRYTITY:
            case QUOTE_ENTRYTITY:
            case COMPARE_ENTRYTITY:
            case RECENTLY_ENTRYTITY:
                val = grid.getModel().getValue(property);
                entityKey = billnoEntryMap.get(property);
                String id = billnoIdMap.get(property);
                if (StringUtils.isNotEmpty(entityKey)) {
                    Object idValue = null;
                    if (StringUtils.isNotEmpty(id)) {
                        idValue = grid.getModel().getValue(id);
                        if (idValue instanceof String) {
                            idValue = Long.valueOf(String.valueOf(idValue));
                        }
                    }

                    SouCompareBillUtil.showBillForm(val, entityKey, idValue, this.getView());

                }
                break;
            default:
                break;
        }
        if (gridKey.equals(INQUIRY_ENTRYTITY)) {
            if ("lastcompareprice".equals(property)) {
                String lastCompareId = (String) this.getModel().getValue("lastcompareid", index);
                OpenFormUtil.openBillPage(this.getView(), "sou_compare", lastCompareId, BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
            }
        }
    }

    /**
     * Opens a bill by its number alone, without an id.
     */
    public void showBillForm(Object val, String entityKey) {
        SouCompareBillUtil.showBillForm(val, entityKey, null, this.getView());
    }

    /**
     * Handles edits in the quote grid. result2 set to 1 fills the confirmed fields from the quote
     * and recalculates, and set to 2 zeroes them. Edits to confirmed price, tax price, tax rate or
     * quantity recalculate the others, and a quantity edit also updates the base quantity.
     * comparerange reloads last comparison prices, last win prices and historical minimum prices.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        IDataModel model = this.getModel();
        if (isNeedChange) {
            isNeedChange = false;
            if ("result2".equals(fieldKey)) {
                // 重新设置是否采纳的状态
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                DynamicObject row = model.getEntryRowEntity(QUOTE_ENTRYTITY, rowIndex);
                String result = row.getString(fieldKey);
                if ("1".equals(result)) {
                    // 设置确认价格、确认税率、确认数量
                    BigDecimal qty = CommonUtil.getBigDecimalPro(row.get("qty2"));
                    BigDecimal price = CommonUtil.getBigDecimalPro(row.get("price2"));
                    BigDecimal taxPrice = CommonUtil.getBigDecimalPro(row.get("taxprice2"));
                    BigDecimal taxRate = CommonUtil.getBigDecimalPro(row.get("taxrate2"));
                    Object taxRateId = row.get("taxrateid2");
                    model.setValue("cfmprice2", price, rowIndex);
                    model.setValue("cfmtaxprice2", taxPrice, rowIndex);
                    model.setValue("cfmtaxrate2", taxRate, rowIndex);
                    model.setValue("cfmqty2", qty, rowIndex);
                    updateEntryBasicQtyByLineIndex(row, model, rowIndex);
                    // Recalculates as if the quantity changed, so the copied prices stay, unless a
                    // ladder price applies, while amounts and settlement prices follow.
                    calPrice(model, "cfmqty2", rowIndex);
                    model.setValue("cfmtaxrateid2", taxRateId, rowIndex);

                } else if ("2".equals(result)) {
                    model.setValue("cfmprice2", 0, rowIndex);
                    model.setValue("cfmtaxprice2", 0, rowIndex);
                    model.setValue("cfmtaxrate2", 0, rowIndex);
                    model.setValue("cfmqty2", 0, rowIndex);
                    model.setValue("cfmbaseqty2", 0, rowIndex);
                    model.setValue("cfmamount2", 0, rowIndex);
                    model.setValue("cfmtaxamount2", 0, rowIndex);
                    model.setValue("cfmtaxrateid2", null, rowIndex);
                    model.setValue("excludeunittax2", 0, rowIndex);
                    model.setValue("includeunittax2", 0, rowIndex);
                }
            } else if ("cfmprice2".equals(fieldKey) || "cfmtaxprice2".equals(fieldKey) || "cfmtaxrate2".equals(fieldKey)
                    || "cfmqty2".equals(fieldKey)) {
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                calPrice(model, fieldKey, rowIndex);
                DynamicObject row = model.getEntryRowEntity(QUOTE_ENTRYTITY, rowIndex);
                if ("cfmqty2".equals(fieldKey)) {
                    updateEntryBasicQtyByLineIndex(row, model, rowIndex);
                }
            } else if ("comparerange".equals(fieldKey)) {
                buildLastComparePriceData();
                setSupplierLastWinPrice();
                buildHisMinPriceData();
                getView().updateView(INQUIRY_ENTRYTITY);
                getView().updateView(QUOTE_ENTRYTITY);
            }
            isNeedChange = true;
        }

        // This block sits outside the guard, so it also runs for amount changes raised while the
        // guard is off. Each change adds its converted delta to that quote bill's summary row.
        if ("cfmamount2".equals(fieldKey) || "cfmtaxamount2".equals(fieldKey)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            BigDecimal oldValue = (BigDecimal) e.getChangeSet()[0].getOldValue();
            BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
            DynamicObject rowInfo = getModel().getEntryRowEntity(QUOTE_ENTRYTITY, rowIndex);
            Map<String, BigDecimal[]> midResult = new HashMap<>(1);
            preDealAdoptInfo(midResult, fieldKey, oldValue, newValue, rowInfo);
            setAdoptInfo(midResult);
            getView().updateView(QUOTESUM_ENTRYTITY);
        }

    }

    /**
     * 更新基本计量字段
     *
     * @param row      行对象。
     * @param model    模型。
     * @param rowIndex 行索引
     */
    public static void updateEntryBasicQtyByLineIndex(DynamicObject row, IDataModel model, int rowIndex) {
        if (row == null) {
            return;
        }
        BigDecimal newQty = row.getBigDecimal("cfmqty2");
        BigDecimal basicQty = newQty;
        DynamicObject materialObj = row.getDynamicObject("material2");
        DynamicObject unitObj = row.getDynamicObject("unit2");
        DynamicObject basicUnitObj = row.getDynamicObject("basicunit2");

        if (materialObj == null) {
            row.set("cfmbaseqty2", newQty);
        }

        if (null != materialObj && null != unitObj && null != basicUnitObj) {
            if (unitObj.getPkValue().equals(basicUnitObj.getPkValue())) {
                // 基本单位等于单位，换算率为1，无需转换直接返回
                basicQty = newQty;
            } else {
                basicQty = CommonUtil.getDesQtyConv(materialObj, unitObj, newQty, basicUnitObj);
            }
            basicQty = null == basicQty ? newQty : basicQty;
        }
        // Without a model the value is written straight into the row; with one it goes through the
        // model at rowIndex.
        if (model == null) {
            row.set("cfmbaseqty2", basicQty);
        } else {
            model.setValue("cfmbaseqty2", basicQty, rowIndex);
        }
    }

    /**
     * Adds each bill's pending deltas to adoptamount4 and adopttaxamount4 on the summary row with
     * the same billno4, so 1000 plus a delta of 300 gives 1300. A row whose current adopted amount
     * is null is left alone. The scan stops once as many rows have matched as the map has bills.
     */
    private void setAdoptInfo(Map<String, BigDecimal[]> midResultMap) {
        DynamicObjectCollection entity = getModel().getEntryEntity(QUOTESUM_ENTRYTITY);
        BigDecimal adoptamount = null, adoptaxtamount = null;
        int i = 0;
        for (DynamicObject info : entity) {
            BigDecimal[] values = midResultMap.get(info.getString("billno4"));
            if (values != null) {
                i++;
                adoptamount = info.getBigDecimal("adoptamount4");
                adoptaxtamount = info.getBigDecimal("adopttaxamount4");
                if (adoptamount != null) {
                    if (values[0] != null) {
                        adoptamount = adoptamount.add(values[0]);
                        info.set("adoptamount4", adoptamount);
                    }
                    if (values[1] != null) {
                        adoptaxtamount = adoptaxtamount.add(values[1]);
                        info.set("adopttaxamount4", adoptaxtamount);
                    }

                }
            }

            if (i == midResultMap.size()) {
                break;
            }

        }

    }

    /**
     * Recomputes a quote row's confirmed figures after the given property changed. It uses the
     * quote currency's price and amount precision, both 4 when there is no quote currency, and the
     * settlement currency's price precision, 6 when there is no header currency.
     */
    private void calPrice(IDataModel model, String property, int rowIndex) {
        int scaleNum = 4;
        int quoteAmtPrecision = 4;
        int scaleNumCurr = 6;
        DynamicObject row = model.getEntryRowEntity(QUOTE_ENTRYTITY, rowIndex);
        DynamicObject quotecurr = row.getDynamicObject("quotecurr2");

        Object currObj = model.getValue("curr");
        if (null != currObj) {
            DynamicObject curr = (DynamicObject) currObj;
            scaleNumCurr = curr.getInt("priceprecision");
        }
        if (quotecurr != null) {
            scaleNum = quotecurr.getInt("priceprecision");
            quoteAmtPrecision = quotecurr.getInt("amtprecision");
        }

        BigDecimal cfmQty = CommonUtil.getBigDecimalPro(row.get("cfmqty2"));
        BigDecimal cfmPrice = CommonUtil.getBigDecimalPro(row.get("cfmprice2"));
        BigDecimal cfmTaxPrice = CommonUtil.getBigDecimalPro(row.get("cfmtaxprice2"));
        BigDecimal cfmTaxRate = CommonUtil.getBigDecimalPro(row.get("cfmtaxrate2"));
        // The scale is set to 2 without a rounding mode, so the confirmed tax rate must have at
        // most two decimals or setScale throws ArithmeticException.
        cfmTaxRate = cfmTaxRate.setScale(2);
        String taxType = (String) model.getValue("taxtype");

        String maintainladder = row.getString("maintainladder2");
        // When the row keeps ladder prices, the price for the confirmed quantity replaces the
        // tax-exclusive price for tax type 2 and the tax-inclusive one otherwise. The calculation
        // below then proceeds as if that price had been edited.
        if ("1".equals(maintainladder)) {//维护了阶梯价格
            String ladderinfo = row.getString("ladderinfo2_tag");
            if (!StringUtils.isBlank(ladderinfo)) {
                List<LadderPriceInfo> ladderPriceInfoList = SerializationUtils.fromJsonStringToList(ladderinfo, LadderPriceInfo.class);
                BigDecimal price = LadderPriceHelper.matchPrice(ladderPriceInfoList, taxType, cfmQty);
                if ("2".equals(taxType)) {
                    model.setValue("cfmprice2", price, rowIndex);
                    cfmPrice = price;
                    property = "cfmprice2";
                } else {
                    model.setValue("cfmtaxprice2", price, rowIndex);
                    cfmTaxPrice = price;
                    property = "cfmtaxprice2";
                }
            }
        }
        // Tax-inclusive entry: the opposite price is derived, the tax amount is quantity times tax
        // price with no discount, and the amount is derived from the tax amount and the tax in it.
        if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
            if ("cfmprice2".equals(property)) {
                cfmTaxPrice = CalculateUtils.calTaxPrice(cfmPrice, cfmTaxRate, scaleNum);
                model.setValue("cfmtaxprice2", cfmTaxPrice, rowIndex);
            } else if ("cfmtaxprice2".equals(property) || "cfmtaxrate2".equals(property)) {
                cfmPrice = CalculateUtils.calPrice(cfmTaxPrice, cfmTaxRate, scaleNum);
                model.setValue("cfmprice2", cfmPrice, rowIndex);
            }
            BigDecimal cfmTaxAmount =
                    CalculateUtils.calTaxAmountByDiscountPercent(cfmQty, cfmTaxPrice, BigDecimal.ZERO, quoteAmtPrecision);
            model.setValue("cfmtaxamount2", cfmTaxAmount, rowIndex);
            BigDecimal tax = CalculateUtils.calTaxWhenPriceExludeTax(cfmTaxAmount, cfmTaxRate, quoteAmtPrecision);
            BigDecimal cfmAmount = CalculateUtils.calAmountInTax(cfmTaxAmount, tax, quoteAmtPrecision);
            model.setValue("cfmamount2", cfmAmount, rowIndex);
        } else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
            if ("cfmprice2".equals(property) || "cfmtaxrate2".equals(property)) {
                cfmTaxPrice = CalculateUtils.calTaxPrice(cfmPrice, cfmTaxRate, scaleNum);
                model.setValue("cfmtaxprice2", cfmTaxPrice, rowIndex);
            } else if ("cfmtaxprice2".equals(property)) {
                cfmPrice = CalculateUtils.calPrice(cfmTaxPrice, cfmTaxRate, scaleNum);
                model.setValue("cfmprice2", cfmPrice, rowIndex);
            }
            BigDecimal cfmAmount = CalculateUtils.calAmount(cfmQty, cfmPrice, quoteAmtPrecision);
            model.setValue("cfmamount2", cfmAmount, rowIndex);
            BigDecimal tax = CalculateUtils.calTax(cfmAmount, cfmTaxRate, quoteAmtPrecision);
            BigDecimal cfmTaxAmount = CalculateUtils.calTaxAmount(cfmAmount, tax, quoteAmtPrecision);
            model.setValue("cfmtaxamount2", cfmTaxAmount, rowIndex);
        } else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
            if ("cfmprice2".equals(property)) {
                cfmTaxPrice = CalculateUtils.calTaxPriceInTax(cfmPrice, cfmTaxRate, scaleNum);
                model.setValue("cfmtaxprice2", cfmTaxPrice, rowIndex);
            } else if ("cfmtaxprice2".equals(property) || "cfmtaxrate2".equals(property)) {
                cfmPrice = CalculateUtils.calPriceIsPriceInTax(cfmTaxRate, cfmTaxPrice, scaleNum);
                model.setValue("cfmprice2", cfmPrice, rowIndex);
            }
            BigDecimal cfmtaxAmount =
                    CalculateUtils.calTaxAmountByDiscountPercent(cfmQty, cfmTaxPrice, BigDecimal.ZERO, quoteAmtPrecision);
            BigDecimal cfmAmount = CalculateUtils.calAmountInTax(cfmtaxAmount, cfmTaxRate, quoteAmtPrecision);
            model.setValue("cfmamount2", cfmAmount, rowIndex);
            model.setValue("cfmtaxamount2", cfmtaxAmount, rowIndex);
        }
        BigDecimal exRate = row.getBigDecimal("exrate2");
        String entryquotation = row.getString("entryquotation2");

        // Quotation mode "0" multiplies by the exchange rate and any other mode divides by it,
        // both half-up at settlement price precision. Price 100 at rate 7 gives 700 in mode "0"
        // and 14.285714 otherwise. A zero rate takes the multiply path.
        if ((entryquotation != null && entryquotation.equals("0")) || exRate.signum() == 0) {
            model.setValue("excludeunittax2",
                    row.getBigDecimal("cfmprice2").multiply(exRate).setScale(scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
            model.setValue("includeunittax2", row.getBigDecimal("cfmtaxprice2").multiply(exRate).setScale(scaleNumCurr,
                    RoundingMode.HALF_UP), rowIndex);
        } else {
            model.setValue("excludeunittax2",
                    row.getBigDecimal("cfmprice2").divide(exRate, scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
            model.setValue("includeunittax2", row.getBigDecimal("cfmtaxprice2").divide(exRate, scaleNumCurr,
                    RoundingMode.HALF_UP), rowIndex);
        }
    }

    /**
     * 导出询价明细excel。
     */
    protected void export() {
        int rowCount = this.getModel().getEntryRowCount(INQUIRY_ENTRYTITY);
        // A grid with one row or none counts as empty, so export needs at least two inquiry rows.
        if (rowCount <= 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有数据不能导出。", "SouCompareAssistantBatchPlugin_8",
                            "scm-sou-formplugin", new Object[0]));
            return;
        }
        String inquiryNo = this.getModel().getValue("inquiryno").toString();
        if (!validatePerm(inquiryNo)) {
            return;
        }
        IFormView view = this.getView();
        // The grid rows become an Excel entity with columns filtered by setColumn. Extra supplier
        // columns are added, then the file is sent to the client. An IOException shows the
        // export-failed message.
        try {
            ExcelDataEntity excelDataEntity = null;
            DynamicObjectCollection rows = this.getModel().getDataEntity().getDynamicObjectCollection(INQUIRY_ENTRYTITY);
            IExcelDataEntityService service = getExcelDataEntityService();
            excelDataEntity = service.wrapExcelDataEntity(rows, items -> {
                setColumn(items);
                return null;
            });
            excelDataEntity.setFileName(ResManager.loadKDString("询价明细.xlsx", "SouCompareAssistantBatchPlugin_9",
                    "scm-sou-formplugin", new Object[0]));
            setAllSupplierQuoInfo(excelDataEntity);
            ExcelUtil.exportExcel(view, excelDataEntity);
        } catch (IOException e) {
            this.getView().showMessage(
                    ResManager.loadKDString("导出失败。", "SouCompareAssistantBatchPlugin_10", "scm-sou-formplugin",
                            new Object[0]));
        }
    }

    /**
     * Extends the export with columns for suppliers that did not fit the fixed supplier columns.
     * It reloads the quotes for the inquiry, adds a column keyed by supplier id for each unmapped
     * quoting supplier, and writes their tax prices and totals. Nothing is added while all quoting
     * and invited suppliers fit the fixed columns.
     */
    private void setAllSupplierQuoInfo(ExcelDataEntity excelDataEntity) {

        String inquiryNo = this.getModel().getValue("inquiryno").toString();
        Map<String, Object> dataMap = getQuoteByInquiry(inquiryNo);
        int validnum = excelDataEntity.getColumnKeyList().indexOf("validnum");
        if (validnum >= 0) {
            List<String> validnumCol = excelDataEntity.getColumnValue(0, 0, validnum);
            validnumCol.remove(validnumCol.size() - 1);
        }

        @SuppressWarnings("unchecked")
        DynamicObjectCollection supplierCols = (DynamicObjectCollection) dataMap.get("supplier");
        List<String> columnKeyList = new ArrayList<>(excelDataEntity.getColumnKeyList());
        List<String> columnNameList = new ArrayList<>(excelDataEntity.getRowValue(0, 0));
        QFilter billnoFilter = new QFilter("billno", "=", this.getModel().getValue(INQUIRY_NO));
        String supscope = (String) this.getModel().getValue("supscope");
        DynamicObjectCollection specifiedSupCol = null;
        if (SouSupScopeEnum.SPECIFIED.getVal().equals(supscope)) {
            specifiedSupCol = QueryServiceHelper.query("sou_inquiry",
                    "entryentity.supplier.id,entryentity.supplier.name", new QFilter[]{billnoFilter}, null);
        }
        if (null == supplierCols) {
            supplierCols = new DynamicObjectCollection();
        }

        List<String> supQuoNumColumn = getSupQuoNumColumn();
        if ((supplierCols.size() > supQuoNumColumn.size())
                || ((specifiedSupCol != null) && (specifiedSupCol.size() > supQuoNumColumn.size()))) {
            // 供应商导出时的列
            Map<String, String> supColumnRelation = buildEntrySupColumns(supplierCols, getSupQuoNumColumn());
            for (DynamicObject supDyn : supplierCols) {
                String supId = supDyn.getString("supplier");
                if (!supColumnRelation.containsValue(supId)) {
                    columnKeyList.add(supId);
                    columnNameList.add(supDyn.getString("supplierName"));
                }
            }
            if (null != specifiedSupCol) {
                Set<Long> supIds = new HashSet<>();
                supplierCols.forEach(sup -> supIds.add(sup.getLong("supplier")));
                // Under a specified supplier scope, invited suppliers without quotes get a column
                // when their name is not among the page-cache values, which include the supplier
                // column names cached above.
                Collection<String> hasExportSupName = this.getPageCache().getAll().values();
                specifiedSupCol.forEach(specifiedSup -> {
                    long specifiedSupId = specifiedSup.getLong("entryentity.supplier.id");
                    String specifiedSupName = specifiedSup.getString("entryentity.supplier.name");
                    if (!supIds.contains(specifiedSup.getLong("entryentity.supplier.id"))
                            && !hasExportSupName.contains(specifiedSupName)) {
                        columnKeyList.add(String.valueOf(specifiedSupId));
                        columnNameList.add(specifiedSup.getString("entryentity.supplier.name"));
                    }
                });
            }
            try {
                // 设置供应商列的列key
                excelDataEntity.setColumnKeyList(columnKeyList);
                excelDataEntity.setExcelHeader(columnNameList);
                // The source entry id column, kept in the export by setColumn, lets quotes be
                // matched to sheet rows.
                int entryIdColIndex = columnKeyList.indexOf("srcentryid1");
                List<String> colEntryIdValues = excelDataEntity.getColumnValue(0, 0, entryIdColIndex);
                setExSupplierPriceWhenExport(excelDataEntity, columnKeyList, (DynamicObjectCollection) dataMap.get("quote"),
                        colEntryIdValues);
                setExSupplierSumPriceWhenExport(excelDataEntity, columnKeyList, colEntryIdValues);
            } catch (IOException e) {
                log.error(ExceptionUtil.getStackTrace(e));
                throw new KDBizException(
                        ResManager.loadKDString("导出询价明细出错，请联系管理员。", "SouCompareAssistantBatchPlugin_19",
                                "scm-sou-formplugin", new Object[0]));
            }
        }
    }

    /**
     * For each quote, finds the supplier's column and the sheet row whose source entry id matches,
     * then writes the tax price as plain text, or blank when it is zero. Quotes whose supplier or
     * entry is not in the sheet are skipped, and a later quote for the same cell overwrites an
     * earlier one.
     */
    public void setExSupplierPriceWhenExport(ExcelDataEntity excelDataEntity, List<String> columnKeyList,
                                             DynamicObjectCollection quoteCol, List<String> colEntryIdValues) throws IOException {

        for (DynamicObject quoteDyn : quoteCol) {
            String supplierId = quoteDyn.getString("supplier");
            int colIndex = columnKeyList.indexOf(supplierId);
            if (colIndex > -1) {
                String quoteSrcEntryId = quoteDyn.getString("srcentryid");
                int rowIndex = colEntryIdValues.indexOf(quoteSrcEntryId);
                if (rowIndex > -1) {
                    BigDecimal quoteTaxPrice = quoteDyn.getBigDecimal("taxprice");
                    excelDataEntity.createCell(0, rowIndex, colIndex);
                    excelDataEntity.setValueAt(0, rowIndex, colIndex,
                            BigDecimal.ZERO.compareTo(quoteTaxPrice) == 0 ? "" : quoteTaxPrice.toPlainString());
                }

            }
        }
    }

    /**
     * Writes each summary row's sumtaxamount4 into the last sheet row under that supplier's
     * column, blank when zero. exSupplierIds only decides membership, and the column index comes
     * from the entity's current key list. A summary row without a supplier is looked up as 0.
     */
    @SuppressWarnings("unchecked")
    public void setExSupplierSumPriceWhenExport(ExcelDataEntity excelDataEntity, List<String> exSupplierIds,
                                                List<String> colEntryIdValues) throws IOException {
        DynamicObjectCollection quoSumCols = this.getModel().getEntryEntity(QUOTESUM_ENTRYTITY);
        List<String> columnKeyList = excelDataEntity.getColumnKeyList();
        for (DynamicObject quoSum : quoSumCols) {
            DynamicObject supplier = quoSum.getDynamicObject("supplier4");
            String supplierPkStr = "0";
            if (null != supplier) {
                supplierPkStr = String.valueOf(supplier.getPkValue());
            }
            if (exSupplierIds.contains(supplierPkStr)) {
                BigDecimal amount = quoSum.getBigDecimal("sumtaxamount4");
                int rowIndex = colEntryIdValues.size() - 1;
                int colIndex = columnKeyList.indexOf(supplierPkStr);
                if (rowIndex >= 0 && colIndex >= 0) {
                    excelDataEntity.createCell(0, rowIndex, colIndex);
                    excelDataEntity.setValueAt(0, rowIndex, colIndex,
                            BigDecimal.ZERO.compareTo(amount) == 0 ? "" : amount.toPlainString());
                }
            }
        }
    }

    /**
     * Filters the export columns. Hidden or invisible columns are dropped, except srcentryid1,
     * which setAllSupplierQuoInfo needs to match quotes to rows. A visible column with a cached
     * name is renamed to it, and a fixed supplier column without a cached name is dropped.
     */
    private void setColumn(List<ControlAp<?>> items) {
        Map<String, String> supColumnKeyMap = new HashMap<>(8);
        List<String> supColumns = getSupQuoNumColumn();
        for (String supColumn : supColumns) {
            supColumnKeyMap.put(supColumn, supColumn);
        }
        IPageCache cache = this.getPageCache();
        if (items != null) {
            Iterator<ControlAp<?>> iterator = items.iterator();
            while (iterator.hasNext()) {
                ControlAp<?> next = iterator.next();
                int visVal = next.getVisibleValue();
                if (((next.isHidden() || visVal == 0) && !"srcentryid1".equals(next.getKey()))) {
                    iterator.remove();
                } else {
                    String supName = cache.get(next.getKey());
                    if (null != supName) {
                        next.setName(new LocaleString(supName));
                    } else {
                        if (null != supColumnKeyMap.get(next.getKey())) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void buildRecentCompareAndOrder(DynamicObjectCollection quoteCollections) {
        EntryGrid grid = (EntryGrid) this.getView().getControl(INQUIRY_ENTRYTITY);
        // The first inquiry row is selected, and history is loaded for its material.
        grid.selectRows(0);
        List<Object> materialIds = new ArrayList<>(1);
        DynamicObject row = this.getModel().getEntryRowEntity(INQUIRY_ENTRYTITY, 0);
        // Nothing is loaded when there are no quotes or the first row has no material, but the
        // first row is selected anyway.
        if (!quoteCollections.isEmpty() && row != null && row.getDynamicObject("material1") != null) {
            materialIds.add(row.getDynamicObject("material1").getPkValue());
            allotComparePriceData(materialIds);
            DynamicObjectCollection purOrderCols = getPurOrderData(materialIds);
            buildRecentPriceData(purOrderCols);
        }
    }

    /**
     * Loads the inquiry header, names the supplier columns and lets the adoption model adopt by
     * the cached adopt type. Each callback's addInquiry and priceMap go to the supplier-column
     * extension. It then fills reference data, last win prices, the summary grid and the sum
     * columns. Quote rows come from the model's data and suppliers from dataMap. Null is returned
     * when the inquiry cannot be loaded.
     */
    @Override
    protected DynamicObjectCollection buildInquiryAndQuote(Map<String, Object> dataMap, String inquiryNo) {
        // 供应商列信息
        List<String> supColumnInfo = getSupQuoNumColumn();
        // A model that already holds data, as prepared by getQuoteByInquiryFromDB, is reused.
        // Otherwise a new one is built over dataMap.
        if (adoptionModel == null || adoptionModel.getData() == null) {
            adoptionModel = createAdoptionModel();
            adoptionModel.setData(dataMap);
        }
        @SuppressWarnings("unchecked")
        DynamicObjectCollection quoteCollections = new DynamicObjectCollection();
        DynamicObjectCollection quoteSupCollections = new DynamicObjectCollection();
        if (null != adoptionModel.getData().get("quote")) {
            quoteCollections = (DynamicObjectCollection) adoptionModel.getData().get("quote");
        }
        if (null != dataMap.get("supplier")) {
            quoteSupCollections = (DynamicObjectCollection) dataMap.get("supplier");
        }
        DynamicObject inquiryObj = getInquiryObjByBillNo(inquiryNo);
        if (inquiryObj != null) {
            buildHeadData(inquiryObj, "inquiryquopanel");
            buildHeadData(inquiryObj, "inquirybasepanel");
            Map<String, String> supColumnRelation = buildEntrySupColumns(quoteSupCollections, supColumnInfo);
            adoptionModel.adoptByRule(inquiryObj, this.getPageCache().get("adoptType"), param -> {
                DynamicObject addInquiry = (DynamicObject) param.get("addInquiry");
                Map<String, BigDecimal> priceMap = (Map<String, BigDecimal>) param.get("priceMap");
                ISouCompareToolSupColumn plugin = new DefaultSouCompareToolSupColumn();
                PluginProxy<ISouCompareToolSupColumn> pluginProxy = PluginProxy.create(plugin,
                        ISouCompareToolSupColumn.class, "SCM_SOU_COMPARETOOL_SUPCOLUMN", null);
                pluginProxy.callReplaceIfPresent(impl -> {
                    impl.dealSupColumn(supColumnInfo, supColumnRelation, priceMap, addInquiry);
                    return null;
                });
                return null;
            });
            adoptQuoteInfoMap.putAll(adoptionModel.getAdoptQuoteInfoMap());
            // 填充询价明细的引用数据
            DynamicObjectCollection inquiryEntry = getModel().getEntryEntity(INQUIRY_ENTRYTITY);
            // The inquiry rows' referenced objects are filled in one batch before last win prices
            // read supplier and material ids from their quote rows.
            if (!inquiryEntry.isEmpty()) {
                ((AbstractFormDataModel) getModel()).fillReferenceData(inquiryEntry.toArray(new DynamicObject[inquiryEntry.size()]),
                        inquiryEntry.getDynamicObjectType());
            }
            setSupplierLastWinPrice();
            getView().updateView(INQUIRY_ENTRYTITY);
            getView().updateView(QUOTE_ENTRYTITY);
            buildQuoHeadData(quoteCollections);
            buildInquirySumColums(supColumnRelation, supColumnInfo);
            return quoteCollections;
        }
        return null;
    }

    /**
     * Sets lastwinprice2 and lastwinbillid2 on each quote row from the latest audited comparison
     * line for the same material and supplier. Lines need a positive exchange rate, a
     * non-disposable material, a bill date in the month window and an inquiry not in status E.
     * When nothing is found at all, rows keep their old values; otherwise unmatched rows are
     * cleared.
     */
    private void setSupplierLastWinPrice() {
        long settleCurrency = this.getModel().getDataEntity(true).getLong("curr_id");
        DynamicObjectCollection inquiry_entry = this.getModel().getEntryEntity(INQUIRY_ENTRYTITY);
        HashSet<Long> supIdSet = new HashSet<>();
        HashSet<Long> materialidSet = new HashSet<>();
        for (DynamicObject dynamicObject : inquiry_entry) {
            DynamicObjectCollection quote_entry = dynamicObject.getDynamicObjectCollection("quote_entry");
            for (DynamicObject quoentry : quote_entry) {
                supIdSet.add(quoentry.getLong("supplier2.id"));
                materialidSet.add(quoentry.getLong("material2.id"));
            }
        }
        String comparerange = String.valueOf(this.getModel().getValue("comparerange"));
        boolean isGroupCompare = comparerange.equals("A");
        QFilter filter = new QFilter("billstatus", "=", "C");
        // Any comparerange other than A limits lines to the header purchase org, or to all orgs
        // where the user may view comparison bills when no org is set.
        if (!isGroupCompare) {
            Long org = this.getModel().getDataEntity().getLong("purorg.id");
            if (org == 0L) {
                filter.and("org", "in", OrgUtil.getAllPurViewPermissionOrgs("sou_compare"));
            } else {
                filter.and("org", "=", org);
            }
        }
        filter.and(new QFilter("materialentry.supplier.id", "in", supIdSet));
        filter.and(new QFilter("materialentry.material.id", "in", materialidSet));
        filter.and("materialentry.exrate", ">", 0);
        filter.and("materialentry.material.isdisposable", "=", Boolean.FALSE);
        String monthnumStr = this.getPageCache().get("monthnum");
        int monthnum = -1;
        if (!StringUtils.isEmpty(monthnumStr)) {
            monthnum = Integer.parseInt(monthnumStr);
        }
        Date date = TimeServiceHelper.now();
        // A monthnum of 3 covers bill dates from 2 months back until now. Without monthnum the
        // window is 24 months.
        if (monthnum > 0) {
            filter.and("billdate", "<=", date);
            filter.and("billdate", ">=", DateUtil.getPreviousSomeMonth(date, monthnum - 1));
        } else {
            filter.and("billdate", "<=", date);
            filter.and("billdate", ">=", DateUtil.getPreviousSomeMonth(date, 24));
        }

        HashMap<String, String> lasttpriceMap = new HashMap<>();
        Map<Long, BigDecimal> cacheRateMap = new HashMap<>();
        String selectProperties = "id,inquiryno,org,billdate,materialentry.id entryid, "
                + "materialentry.taxprice taxprice, materialentry.supplier supplier, materialentry.quotecurr quotecurr, "
                + "materialentry.material material";
        try (
             DataSet inquiryNo =
                     QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_inquiry",
                             "billno as inquiryNo", new QFilter[]{buildNoTerminatedInquiryFilter(monthnum, materialidSet)},
                             "billdate");
             DataSet compareDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_compare",
                     selectProperties, filter.toArray(), "billdate");
             DataSet compareColSet = compareDataSet.join(inquiryNo).on(INQUIRY_NO, "inquiryNo")
                     .select(new String[]{"id", "org", "billdate", "entryid", "taxprice", "supplier", "quotecurr",
                             "material",}).finish();) {
            compareColSet.forEach(comparebill -> {
                BigDecimal taxprice = comparebill.getBigDecimal("taxprice");
                if (taxprice != null) {
                    // Prices are converted into the settlement currency before they are compared,
                    // and cacheRateMap reuses rates already looked up.
                    taxprice = ExchangeCurrUtil.exchangeTaxprice(comparebill.getLong("quotecurr"), settleCurrency,
                            this.getModel().getDataEntity().getLong("exchtype.id"), taxprice, cacheRateMap);
                    if (taxprice != null) {
                        String compareId = comparebill.getString("id");
                        String materialStr = comparebill.getString("material");
                        String supStr = comparebill.getString("supplier");
                        String compareid_price_date = lasttpriceMap.get(materialStr + "_" + supStr);
                        // 比较日期，取较大的
                        Date billdate = comparebill.getDate("billdate");
                        // Values are stored as compareId_price_date under materialId_supplierId. A
                        // later bill date replaces the stored value, and on the same date the
                        // lower price wins.
                        if (compareid_price_date == null) {
                            lasttpriceMap.put(materialStr + "_" + supStr,
                                    compareId + "_" + taxprice.toPlainString() + "_" + billdate);
                        } else {
                            String[] split = compareid_price_date.split("_");
                            if (billdate != null && (billdate.compareTo(DateUtil.string2date(split[2], null)) > 0)) {
                                lasttpriceMap.put(materialStr + "_" + supStr,
                                        compareId + "_" + taxprice.toPlainString() + "_" + billdate);
                            } else if (billdate != null
                                    && (billdate.compareTo(DateUtil.string2date(split[2], null)) == 0)) {
                                // 比较单价，取较小的
                                BigDecimal lastPrice1 = new BigDecimal(split[1]);
                                if (taxprice.compareTo(lastPrice1) < 0) {
                                    lasttpriceMap.put(materialStr + "_" + supStr,
                                            compareId + "_" + taxprice.toPlainString() + "_" + billdate);
                                }
                            }
                        }
                    }
                }
            });
        }
        log.info("lasttpriceMap: " + SerializationUtils.toJsonString(lasttpriceMap));
        if (lasttpriceMap.size() > 0) {
            for (DynamicObject dynamicObject : inquiry_entry) {
                DynamicObjectCollection quote_entry = dynamicObject.getDynamicObjectCollection("quote_entry");
                for (DynamicObject quoentry : quote_entry) {
                    // The stored price is looked up under this row's material and supplier ids,
                    // the same key shape as above.
                    String key = quoentry.getString("material2.id") + "_" + quoentry.getString("supplier2.id");
                    String priceMapValue = lasttpriceMap.get(key);
                    if (priceMapValue != null) {
                        long quotecurr = quoentry.getLong("quotecurr2.id");
                        String[] priceSplit = priceMapValue.split("_");
                        BigDecimal lastPrice = new BigDecimal(priceSplit[1]);
                        // The stored price is converted from the settlement currency into the quote
                        // row's currency before display.
                        lastPrice = ExchangeCurrUtil.exchangeTaxprice(settleCurrency, quotecurr,
                                this.getModel().getDataEntity().getLong("exchtype.id"), lastPrice, cacheRateMap);
                        quoentry.set("lastwinprice2", lastPrice);
                        quoentry.set("lastwinbillid2", priceSplit[0]);
                    } else {
                        quoentry.set("lastwinprice2", null);
                        quoentry.set("lastwinbillid2", null);
                    }
                }
            }
        }
    }

    /**
     * Inquiries not in status E, dated within the same month window as the comparison lines, and
     * with one of the materials as a non-disposable material.
     */
    private QFilter buildNoTerminatedInquiryFilter(int monthnum, HashSet<Long> materialIdList) {
        QFilter filter = new QFilter("bizstatus", "!=", "E");

        Date date = TimeServiceHelper.now();
        if (monthnum > 0) {
            filter.and("billdate", "<=", date);
            filter.and("billdate", ">=", DateUtil.getPreviousSomeMonth(date, monthnum - 1));
        } else {
            filter.and("billdate", "<=", date);
            filter.and("billdate", ">=", DateUtil.getPreviousSomeMonth(date, 24));
        }
        filter.and("materialentry.material.id", "in", materialIdList);
        filter.and("materialentry.material.isdisposable", "=", Boolean.FALSE);
        return filter;
    }

    /**
     * Fixed supplier column keys of the inquiry grid, as AdoptionHelper defines them.
     */
    public List<String> getSupQuoNumColumn() {
        return AdoptionHelper.getSupQuoNumColumn();
    }

    /**
     * Decides which inquiries the page shows: the given bill number alone, or the numbers matching
     * the query conditions with the first one focused. The list is cut to inquiries the user may
     * view, and an empty result clears the page and returns null. The tree is rebuilt and the
     * focused number cached only when the load was not flagged as a tree-node load.
     */
    @Override
    protected List<String> getEffectiveInquiryNos(Map<String, Object> parameters, String billNoPar) {
        Object isTreeNodeClick = getPageCache().get(IS_TREE_NODE_CLICK);
        List<String> inquiryNoByQuoInfo = new ArrayList<>();
        String currNodeBo = null;
        if ((billNoPar != null) && (billNoPar.trim().length() > 0)) {
            currNodeBo = billNoPar;
            inquiryNoByQuoInfo.add(billNoPar);
        } else {
            List<String> inquirynoByQuoList = getInquiryNoByQuoInfo(parameters);
            if ((null == inquirynoByQuoList) || inquirynoByQuoList.isEmpty()) {
                initAllTreeNodes();
                deleteViewEntry();
                this.getView().showTipNotification(ResManager.loadKDString("对不起，暂无相关数据。",
                        "SouCompareAssistantBatchPlugin_4", "scm-sou-formplugin", new Object[0]));
                return null;
            }
            inquiryNoByQuoInfo.addAll(inquirynoByQuoList);
            currNodeBo = inquiryNoByQuoInfo.get(0);
        }

        // The fully qualified name is needed because the imported ServiceFactory is the sourcing
        // one.
        PermissionService permissionService = (PermissionService) kd.bos.service.ServiceFactory.getService(PermissionService.class);
        QFilter operationRuleFilter = permissionService.getOperationRuleFilter(this.getView().getFormShowParameter().getAppId(), "sou_inquiry", "view", 0L);
        if (operationRuleFilter != null) {
            DynamicObjectCollection permDC = QueryServiceHelper.query("sou_inquiry", "id,billno", new QFilter[]{operationRuleFilter});
            List<String> inquirynoPermFilterList = permDC.stream().map(permDO -> permDO.getString("billno")).collect(Collectors.toList());
            inquiryNoByQuoInfo.retainAll(inquirynoPermFilterList);
            if (inquiryNoByQuoInfo.isEmpty()) {
                buildTreeData(new ArrayList<>(), null);
                deleteViewEntry();
                return null;
            }
        }

        if (null == isTreeNodeClick || "0".equals(isTreeNodeClick)) {
            buildTreeData(inquiryNoByQuoInfo, currNodeBo);
            this.getPageCache().put(INQUIRY_NO, currNodeBo);
        }
        return inquiryNoByQuoInfo;
    }

    /**
     * Only the barimport upload is handled: the file is parsed into a sheet handler and imported.
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        if ("barimport".equals(evt.getCallbackKey())) {
            SouToolBatchDataSheetHandler handler = getSouToolBatchDataSheetHandler(evt);
            importData(handler);
        }
    }

    /**
     * Downloads the first uploaded file through the attachment file service into memory and parses
     * it with ExcelReader into the handler. Failures are only logged, so the handler is returned
     * with whatever rows it read, possibly none.
     */
    protected SouToolBatchDataSheetHandler getSouToolBatchDataSheetHandler(UploadEvent evt) {
        String url = (String) evt.getUrls()[0];
        log.info("@@uplaodurl:" + url);
        ExcelReader reader = new ExcelReader();
        SouToolBatchDataSheetHandler handler = new SouToolBatchDataSheetHandler();
        OutputStream outStream = new ByteArrayOutputStream();
        try {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            fileService.download(url, outStream, "httpclient");
            ByteArrayInputStream input = new ByteArrayInputStream(((ByteArrayOutputStream) outStream).toByteArray());
            reader.read(input, handler);
        } catch (Exception ex) {
            log.info(ex.toString());
        } finally {
            try {
                outStream.close();
            } catch (IOException ex) {
                log.info(ex.getMessage());
            }
        }
        return handler;
    }
    /**
     * 导入确认报价信息，并按导入结果设置采纳数据。
     *
     * @param handler 导入处理对象。
     */
    public void importData(SouToolBatchDataSheetHandler handler) {
        Map<Integer, Map<Integer, String>> rows = handler.getRows();

        try {
            // Sheets with one row or none are ignored.
            if (rows.size() > 1) {
                SouCompareBatchImportPlugin importPlugin = new SouCompareBatchImportPlugin(handler);
                // Validation calls back to reload the page for the inquiry named in the sheet and
                // returns its tax type, so the sheet is checked against freshly loaded rows. On
                // success the deal map, keyed by quote entry id, drives setAdoptionRows with a
                // null supplier map. Any exception shows the import error with its message.
                String error = importPlugin.validateImportInfo(inquiryNo -> {
                    this.fresh(importPlugin.getImportInquiryNo());
                    return (String) this.getModel().getValue("taxtype");
                });
                if (StringUtils.isNotEmpty(error)) {
                    this.getView().showMessage(ResManager.loadKDString("导入确认报价信息错误。", "SouCompareAssistantBatchPlugin_21", "scm-sou-formplugin", new Object[0]), error, MessageTypes.Default);
                } else {
                    setAdoptionRows(null, importPlugin.getDealMap());
                }
            }
        } catch (Exception e) {
            log.error(ExceptionUtil.getStackTrace(e));
            this.getView().showMessage(ResManager.loadKDString("导入确认报价信息错误。", "SouCompareAssistantBatchPlugin_21", "scm-sou-formplugin",
                    new Object[0]), e.getMessage(), MessageTypes.Default);
        }
    }

    @Override
    public AdoptionModel getAdoptionModel() {
        return adoptionModel;
    }

    @Override
    public void setAdoptionModel(AdoptionModel adoptionModel) {
        this.adoptionModel = adoptionModel;
    }
}
