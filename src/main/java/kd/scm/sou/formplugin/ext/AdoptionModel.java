/*
 * Loads the inquiry and quote rows for a purchase price comparison through a data source that
 * extensions can replace. It then applies an adoption rule to each inquiry line, filling a
 * preloaded comparison-tool model and marking the adopted quote rows. From those marked rows it
 * builds a "sou_compare" bill and saves it, copies quote and inquiry attachments onto the bill,
 * and runs a backend save in a new transaction. Calls must come in order: initDataSource or
 * setData before adoptByRule, and adoptByRule before createCompareBillEntry, because that method
 * reads the inquiry_entry rows adoptByRule wrote into dataModel. getRule caches one rule per
 * instance. The lists of adopted quote entry ids and confirmed quantities keep growing across
 * calls, while adoptQuoteInfoMap is reset on every adoptByRule.
 */
package kd.scm.sou.formplugin.ext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.util.AttachmentUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.InquiryUtil;
import kd.scm.common.util.cal.Cal4MultCurrencyObj;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.sou.common.entity.InquiryQuoteEntryRelationInfo;
import kd.scm.sou.common.entity.InquiryQuoteRelationInfo;
import kd.scm.sou.common.helper.InquiryInfoHelper;
import kd.scm.sou.common.helper.OperateExecuteHelper;
import kd.scm.sou.formplugin.AbstractSouCompareBatchPlugin;
import kd.scm.sou.formplugin.ext.imp.DefaultSouCompareAssistantDataSource;
import kd.scm.sou.service.ISouInquiryRelationService;
import kd.scm.sou.servicehelper.ServiceFactory;
import kd.scm.soucore.helper.LadderPriceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scm.sou.entity.AdoptionRule;
import kd.sdk.scm.sou.entity.SouCompareAssistantDoingArgs;
import kd.sdk.scm.sou.extpoint.ISouCompareAssistantDataSource;
import kd.sdk.scm.sou.extpoint.ISouCompareToolAdopt;

/**
 * <p> 采购比价 采纳数据模型
 *
 */
@SdkDeprecated
public final class AdoptionModel {

    /**
     * Only rollbackMainDbData writes to this logger, when deleting attachment rows fails.
     */
    private static final Log logger = LogFactory.getLog(AdoptionModel.class);

    /**
     * Page-cache key holding a JSON list of quote entry ids that the user picked by hand;
     * setQuoteEntryIdsFromPageCache reads it.
     */
    public static final String ELECTION_QUOTE_ENTRYID = "electionQuoteEntryIds";

    /**
     * Appended to a source field name to get the matching inquiry_entry field of the
     * comparison-tool model, e.g. "material" becomes "material1".
     */
    private static final String INQUIRY_ENTRYTITY_SUFFIX = "1";
    /**
     * Appended to a source field name to get the matching quote_entry field, e.g. "taxprice"
     * becomes "taxprice2"; the quohead entry uses "4" inline.
     */
    private static final String QUOTE_ENTRYTITY_SUFFIX = "2";

    /**
     * Entry keys of the comparison-tool model; quote_entry is a child collection of each
     * inquiry_entry row.
     */
    private static final String INQUIRY_ENTRYTITY = "inquiry_entry";
    private static final String QUOTE_ENTRYTITY = "quote_entry";

    // 采纳结果及确认值
    private static final String RESULT = "result";
    /**
     * Confirmed-value field bases; setAdoptQuoteInfo writes them with QUOTE_ENTRYTITY_SUFFIX onto
     * adopted quote rows only.
     */
    private static final String CFMTAXRATE = "cfmtaxrate";
    private static final String CFMTAXRATEID = "cfmtaxrateid";
    private static final String CFMTAXPRICE = "cfmtaxprice";
    private static final String CFMPRICE = "cfmprice";
    private static final String CFMQTY = "cfmqty";
    private static final String CFMAMOUNT = "cfmamount";
    private static final String CFMTAXAMOUNT = "cfmtaxamount";
    private static final String CFMBASEQTY = "cfmbaseqty";

    /**
     * 主数据模型key
     */
    private String dataModelKey;

    /**
     * Hand-picked quote entry ids; the set only grows, and getRule hands it to the rule on every
     * call.
     */
    private Set<Long> quoteEntryIds = new HashSet<>();

    /**
     * Source entry ids that limit which lines createCompareBillEntry builds or rebuilds; callers
     * fill it through getSourceEntryIds, and an empty set on a new bill means every adopted quote
     * row is taken.
     */
    private Set<String> sourceEntryIds = new LinkedHashSet<>();

    /**
     * 报价单金额统计
     */
    private Map<String, BigDecimal[]> adoptQuoteInfoMap = new HashMap<>();

    /**
     * 主数据模型
     * <p>
     * 此数据模型为采购比价工具预加载模型，不是比价直接数据模型
     */
    private DynamicObject dataModel;

    /**
     * 是否已经加载
     */
    private boolean hasLoadData = false;

    /**
     * 采购比价工具采纳规则
     */
    private AdoptionRule rule;

    /**
     * 采购比价数据分析数据模型
     * <p>
     * 分为quote和inquiry key，表明询价单and报价单两大部分
     */
    private Map<String, Object> data;

    /**
     * 报价单分录ID集合
     */
    private List<Long> quoEntryIdList = new ArrayList<>();

    /**
     * 报价单分录ID-确认数量Map
     */
    private Map<String, BigDecimal> quoEntryId_CompareQty = new HashMap<>();

    /**
     * 询价数据的查询过滤条件
     */
    private transient QFilter qFilter;

    /**
     * 报价单分录ID -> 询价ID跟询价单分录主键
     */
    private Map<Long, long[]> quoteInquiryTraceMap = new HashMap<>();

    /**
     * Starts from a new empty object of dataModelKey; adoptByRule later writes its inquiry_entry
     * rows into it.
     */
    public AdoptionModel(String dataModelKey) {
        this.dataModelKey = dataModelKey;
        this.dataModel = BusinessDataServiceHelper.newDynamicObject(this.dataModelKey);
    }

    /**
     * The given model is used as is; later code reads its inquiry_entry and quote_entry
     * collections, so its type must define them.
     */
    public AdoptionModel(String dataModelKey, DynamicObject dataModel) {
        this.dataModelKey = dataModelKey;
        this.dataModel = dataModel;
    }

    /**
     * <p> 【重要】初始化数据模型，在执行采纳规则前必须先执行 </P>
     *
     * @param entityName
     * @param params
     * @param orderBys
     * @param blackListMap
     * @param adoptType 采纳类型
     */
    public Map<String, Object> initDataSource(String entityName, Map<String, Map<String, Object>> params, String orderBys, Map<String, Character> blackListMap,
                                              String adoptType) {
        // The LinkedHashSet keeps the field paths in the order the wrap calls add them and drops
        // duplicates between those calls.
        Set<String> selects = new LinkedHashSet<>();
        // Metadata is always taken from "sou_comparetool", whatever dataModelKey is; the inquiry
        // entry properties are reused inside the callback below.
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType("sou_comparetool");
        EntityType inquiryEntity = (EntityType) dataEntityType.getAllEntities().get(INQUIRY_ENTRYTITY);
        dealSelectList(selects, blackListMap);
        SouCompareAssistantDoingArgs args = new SouCompareAssistantDoingArgs(entityName, params, orderBys, blackListMap, selects);
        // Calling getRule here also creates and caches the rule and hands it the hand-picked ids,
        // so the rule is ready before adoptByRule.
        args.setQuoteOrderBy(getRule().getOrderByRule(adoptType));
        // PluginProxy wraps the default data source under the extension key; the lambda below runs
        // against whatever instance it supplies.
        ISouCompareAssistantDataSource plugin = new DefaultSouCompareAssistantDataSource();
        PluginProxy<ISouCompareAssistantDataSource> pluginProxy = PluginProxy.create(plugin, ISouCompareAssistantDataSource.class, "SCM_SOU_COMPARETOOL_DATASOURCE", null);
        pluginProxy.callReplaceIfPresent(im -> {
            // Builds a separate select list for the inquiry bill. exMap maps comparison field
            // names to source names, so inquiryno reads billno and inquiryid reads id on the
            // sou_inquiry head.
            Set<String> inquirySelects = new LinkedHashSet<>();
            Map<String, String> exMap = new HashMap<>(64);
            exMap.put("inquiryno", "billno");
            exMap.put("inquiryid", "id");
            MainEntityType souQuoteEntity = (MainEntityType) EntityMetadataCache.getDataEntityType("sou_inquiry");
            // This fresh empty map goes where dealSelectList passes blackListMap, so the caller's
            // blacklist is not passed for the inquiry selects.
            Map<String, Character> inquiryEntityMap = new HashMap<>(64);
            InquiryUtil.wrapSelectsByEntryPro(inquiryEntity.getProperties(), inquirySelects, exMap, inquiryEntityMap, souQuoteEntity.getProperties(), INQUIRY_ENTRYTITY_SUFFIX);
            // Before the entry pass, inquiryentryid and material are remapped to the materialentry
            // id and material; the earlier head mappings stay in exMap.
            exMap.put("inquiryentryid", "id");
            exMap.put("material", "material");
            InquiryUtil.wrapSelectsByEntryPro(inquiryEntity.getProperties(), inquirySelects, exMap, inquiryEntityMap, ((EntityType) souQuoteEntity.getAllEntities().get("materialentry")).getProperties(), INQUIRY_ENTRYTITY_SUFFIX);
            args.getInquirySelects().addAll(inquirySelects);
            // The filter comes from setqFilter and is null if it was never set.
            args.setInquiryFilter(qFilter);
            // The data source stores its result in args, so the lambda's return value is ignored.
            im.doGetData(args);
            return null;
        });
        // adoptByRule expects this map to hold DynamicObjectCollections under "quote" and
        // "inquiry".
        this.data = args.getResult();
        // adoptByRule checks this flag before it uses data.
        hasLoadData = true;
        return data;
    }

    /**
     * <p>动态生成需要从询价单/报价单上获取的字段列表 </P>
     *
     * @param selects
     * @param blackListMap
     */
    private void dealSelectList(Set<String> selects, Map<String, Character> blackListMap) {
        // With no target set there is nothing to fill, so no metadata is loaded.
        if (selects == null) {
            return;
        }
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType("sou_comparetool");
        EntityType inquiryEntity = (EntityType) dataEntityType.getAllEntities().get(INQUIRY_ENTRYTITY);
        EntityType quoteEntity = (EntityType) dataEntityType.getAllEntities().get(QUOTE_ENTRYTITY);
        EntityType quoheadEntity = (EntityType) dataEntityType.getAllEntities().get("quohead_entry");
        Map<String, String> exMap = new HashMap<>(64);
        // The quote head's id is selected under the comparison name billid.
        exMap.put("billid", "id");
        MainEntityType souQuoteEntity = (MainEntityType) EntityMetadataCache.getDataEntityType("sou_quote");
        // Each of the three comparison entries (inquiry, quote, quohead) takes fields from the
        // sou_quote head and its materialentry, tagged with suffix 1, 2 or 4. The caller's
        // blacklist is passed to all six calls.
        InquiryUtil.wrapSelectsByEntryPro(inquiryEntity.getProperties(), selects, exMap, blackListMap, souQuoteEntity.getProperties(), INQUIRY_ENTRYTITY_SUFFIX);
        InquiryUtil.wrapSelectsByEntryPro(inquiryEntity.getProperties(), selects, exMap, blackListMap, ((EntityType) souQuoteEntity.getAllEntities().get("materialentry")).getProperties(), INQUIRY_ENTRYTITY_SUFFIX);
        InquiryUtil.wrapSelectsByEntryPro(quoteEntity.getProperties(), selects, exMap, blackListMap, souQuoteEntity.getProperties(), QUOTE_ENTRYTITY_SUFFIX);
        InquiryUtil.wrapSelectsByEntryPro(quoteEntity.getProperties(), selects, exMap, blackListMap, ((EntityType) souQuoteEntity.getAllEntities().get("materialentry")).getProperties(), QUOTE_ENTRYTITY_SUFFIX);
        InquiryUtil.wrapSelectsByEntryPro(quoheadEntity.getProperties(), selects, exMap, blackListMap, souQuoteEntity.getProperties(), "4");
        InquiryUtil.wrapSelectsByEntryPro(quoheadEntity.getProperties(), selects, exMap, blackListMap, ((EntityType) souQuoteEntity.getAllEntities().get("materialentry")).getProperties(), "4");
    }

    /**
     * Null until initDataSource or setData has run.
     */
    public Map<String, Object> getData() {
        return data;
    }

    /**
     * 设置加载好的数据
     *
     * @param data
     */
    public void setData(Map<String, Object> data) {
        // Use this instead of initDataSource when the data was loaded elsewhere; adoptByRule still
        // returns null if data is null.
        this.data = data;
        this.hasLoadData = true;
    }

    /**
     * <p> 按采纳规则构建比价数据，需先加载数据 </P>
     */
    public DynamicObjectCollection adoptByRule(DynamicObject inquiryObj, String adoptType, Function<Map<String, Object>, Object> fill) {
        // Cleared first, so the per-bill totals cover only this run, even when the method returns
        // early.
        adoptQuoteInfoMap.clear();
        // Returns null when no data has been loaded or there is no model to fill.
        if (!hasLoadData || data == null || dataModel == null) return null;
        DynamicObjectCollection quoteCollections = new DynamicObjectCollection();
        DynamicObjectCollection inquiryCollections = new DynamicObjectCollection();
        // A missing "quote" or "inquiry" key leaves an empty collection, so later loops simply do
        // nothing.
        if (null != data.get("quote")) {
            quoteCollections = ((DynamicObjectCollection) data.get("quote"));
        }
        if (null != data.get("inquiry")) {
            inquiryCollections = ((DynamicObjectCollection) data.get("inquiry"));
        }
        // inquiryObj is only checked for null; its fields are never read. A non-null value returns
        // the loaded quote rows, and a null value skips adoption and returns null.
        if (inquiryObj != null) {
            // The relation info is built only from quote rows; buildSouCompareInquirySingle looks
            // up each inquiry line's quotes in it by source entry id.
            InquiryQuoteRelationInfo inquiryQuoteRelationInfo = InquiryInfoHelper.convertToInquiryRelationInfoFromQuote(quoteCollections);
            buildSouCompareInquiry(inquiryCollections, inquiryQuoteRelationInfo, adoptType, fill);
            return quoteCollections;
        }
        return null;
    }

    /**
     * <p> 构建比价单询价数据，无询价数据时按报价分录构建 </P>
     *
     * @param inquiryCollections
     */
    private void buildSouCompareInquiry(DynamicObjectCollection inquiryCollections, InquiryQuoteRelationInfo inquiryQuoteRelationInfo, String adoptType, Function<Map<String, Object>,
            Object> fill) {
        // Existing rows are cleared, so a second run rebuilds the inquiry entries instead of
        // adding to them.
        DynamicObjectCollection inquiryEntry = dataModel.getDynamicObjectCollection(INQUIRY_ENTRYTITY);
        if (!inquiryEntry.isEmpty()) {
            inquiryEntry.clear();
        }
        AdoptionRule rule = getRule();
        // With no inquiry rows, the first quote row of each relation group supplies the
        // inquiry-side fields, giving one comparison line per group.
        if (inquiryCollections == null || inquiryCollections.isEmpty()) {
            Map<String, InquiryQuoteEntryRelationInfo> inquiryQuoteEntryRelationInfoMap = inquiryQuoteRelationInfo.getInquiryQuoteEntryRelationInfoMap();
            for (Map.Entry<String, InquiryQuoteEntryRelationInfo> entry : inquiryQuoteEntryRelationInfoMap.entrySet()) {
                InquiryQuoteEntryRelationInfo inquiryQuoteEntryRelationInfo = entry.getValue();
                List<DynamicObject> quoteEntryList = inquiryQuoteEntryRelationInfo.getQuoteEntryList();
                if (!quoteEntryList.isEmpty()) {
                    buildSouCompareInquirySingle(quoteEntryList.get(0), rule, inquiryQuoteRelationInfo, adoptType, fill);
                }
            }
        } else {
            // One comparison inquiry row is added for each loaded inquiry row.
            for (DynamicObject inquiryCollection : inquiryCollections) {
                buildSouCompareInquirySingle(inquiryCollection, rule, inquiryQuoteRelationInfo, adoptType, fill);
            }
        }
    }

    /**
     *
     * 为一条询价单分组下所有报价单构造构建比价单从表及采购执行结果
     *
     * @param inquiryCollection
     * @param rule
     * @param inquiryQuoteRelationInfo
     */
    private void buildSouCompareInquirySingle(DynamicObject inquiryCollection, AdoptionRule rule, InquiryQuoteRelationInfo inquiryQuoteRelationInfo, String adoptType, Function<Map<String, Object>,
            Object> fill) {
        // This id is the key for finding the row's quotes in the relation info; when it is empty,
        // inquiryentryid is used instead (see uniqueId).
        String srcentryid = (String) inquiryCollection.getString("srcentryid");
        DynamicObjectCollection inquiryEntry = dataModel.getDynamicObjectCollection(INQUIRY_ENTRYTITY);
        // 采购比较单询价分录字段
        // 主要用于基础资料
        DataEntityPropertyCollection inquiryEntryProp = inquiryEntry.getDynamicObjectType().getProperties();

        Set<String> allBaseFields = new HashSet<>(
                16);

        // Complex properties hold base data; for these the source value is an id and is written
        // under the field name plus "_id".
        allBaseFields.addAll(inquiryEntryProp.getComplexProperties(false).stream().map(IMetadata::getName)
                .collect(Collectors.toList()));

        // The new inquiry row owns its own quote_entry collection, filled below with one copy per
        // quote.
        DynamicObject addInquiry = inquiryEntry.addNew();

        DynamicObjectCollection quoteEntry = addInquiry.getDynamicObjectCollection(QUOTE_ENTRYTITY);
        quoteEntry.clear();

        /** 临时存储供应商与报价价格关系, key:供应商, value:报价价格*/
        Map<String, BigDecimal> priceMap = new HashMap<>(4);
        // fill receives the new inquiry row and a map from supplier to converted tax price, so it
        // can add its own fields.
        Map<String, Object> param = new HashMap<>();
        param.put("addInquiry", addInquiry);
        param.put("priceMap", priceMap);

        // 采购比较单报价分录字段
        // 主要用于基础资料
        DataEntityPropertyCollection quoteEntryProp = null;

        Set<String> allQuoteBaseFields = new HashSet<>(
                16);
        if (quoteEntryProp == null) {
            quoteEntryProp = quoteEntry.getDynamicObjectType().getProperties();
            allQuoteBaseFields.addAll(quoteEntryProp.getComplexProperties(false).stream()
                    .map(IMetadata::getName).collect(Collectors.toList()));
        }

        // Only keys whose suffixed name exists on inquiry_entry are copied. For example, material
        // with id 1001 is written to "material1_id" when material1 is base data.
        Map<String, Object> objectMap = DynamicObjectUtil.plainObject2Map(inquiryCollection);

        // 询价字段获取
        for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
            String inquiryKey = entry.getKey() + INQUIRY_ENTRYTITY_SUFFIX;
            if (inquiryEntryProp.containsKey(inquiryKey)) {
                // 主要是存储基础资料id
                addInquiry.set(inquiryKey + (allBaseFields.contains(inquiryKey) ? "_id" : ""), entry.getValue());
            }
        }
        String uniqueId = StringUtils.isEmpty(srcentryid) ? inquiryCollection.getString("inquiryentryid") : srcentryid;
        addInquiry.set("srcentryid" + INQUIRY_ENTRYTITY_SUFFIX, uniqueId);
        // Null when no quote belongs to this key; the row then keeps only the copied inquiry
        // fields and gets no price statistics.
        InquiryQuoteEntryRelationInfo inquiryQuoteEntryRelationInfo = inquiryQuoteRelationInfo.getInquiryQuoteEntryRelationInfoMap().get(uniqueId);
        if (inquiryQuoteEntryRelationInfo != null) {
            List<DynamicObject> quoteEntryList = inquiryQuoteEntryRelationInfo.getQuoteEntryList();
            int seq = 0;
            // 最低价
            BigDecimal minPrice = new BigDecimal(Integer.MAX_VALUE);
            // 最新报价
            BigDecimal newPrice = BigDecimal.ZERO;
            // 报价合计，用于计算均价
            BigDecimal sumPrice = BigDecimal.ZERO;
            // 最高价
            BigDecimal maxPrice = BigDecimal.ZERO;
            // 最新报价时间
            Date recentDate = DateUtil.string2date("1990-12-12 00:00:00", null);
            Map<String, DynamicObject> quoteInfoMap =
                    new HashMap<>(1024);
            // Binds the rule to the quote collection and to the map filled in the loop below.
            rule.initRule(quoteEntry, quoteInfoMap);
            // Registers the adoption type with the rule before any rows exist.
            rule.addCompareInfo(adoptType, null);
            // Counts only rows whose converted untaxed price is above zero.
            int validnum = 0;
            // 比价逻辑核心，开始构造copy报价单从表字段
            for (DynamicObject quoteEntryRow : quoteEntryList) {
                // 构造一行copy的报价单分录
                DynamicObject addQuoteEntry = quoteEntry.addNew();
                // Keyed by the quote entry id as text; the later lookup uses the copied entryid2
                // field of the comparison row.
                quoteInfoMap.put(quoteEntryRow.getString("entryid"), quoteEntryRow);
                // 含税单价
                BigDecimal realTaxPrice = CommonUtil.getBigDecimalPro(quoteEntryRow.get("taxprice"));
                // settleTaxPrice is the converted value used for all statistics, realTaxPrice
                // stays unconverted, and realPrice is converted just below.
                BigDecimal settleTaxPrice = realTaxPrice;
                BigDecimal realPrice = CommonUtil.getBigDecimalPro(quoteEntryRow.get("price"));
                // 审核日期
                Date auditDate = quoteEntryRow.getDate("auditdate");
                // 单价精度
                int pricePrecision = quoteEntryRow.getInt("settlepriceprecision");
                BigDecimal exrate = quoteEntryRow.getBigDecimal("exrate");
                String entryquotation = quoteEntryRow.getString("entryquotation");
                // Both prices are converted with the row's exchange rate at settle price
                // precision, with entryquotation passed along.
                settleTaxPrice = MultCurrencyCalImpl.convertByExrate(settleTaxPrice, exrate, pricePrecision, entryquotation);
                realPrice = MultCurrencyCalImpl.convertByExrate(realPrice, exrate, pricePrecision, entryquotation);
                if (realPrice != null && realPrice.compareTo(BigDecimal.ZERO) > 0) {
                    validnum++;
                }
                seq++;
                addQuoteEntry.set("seq", seq);
                // Statistics trace: converted tax prices 10, 12 and 11, with the 11 row audited
                // last, give sum 33, min 10, max 12, and newprice 11.
                sumPrice = sumPrice.add(settleTaxPrice);
                if (minPrice.compareTo(settleTaxPrice) > 0) {
                    minPrice = settleTaxPrice;
                }

                if (maxPrice.compareTo(settleTaxPrice) < 0) {
                    maxPrice = settleTaxPrice;
                }

                if (null != auditDate && auditDate.after(recentDate)) {
                    newPrice = settleTaxPrice;
                    recentDate = auditDate;
                }

                boolean isdisposable = quoteEntryRow.getBoolean("isdisposable");
                String supplierPk = quoteEntryRow.getString("supplier");
                // One entry per supplier; a later row from the same supplier overwrites the
                // earlier price.
                priceMap.put(supplierPk, settleTaxPrice);
                // 按照字段名开始赋值
                objectMap = DynamicObjectUtil.plainObject2Map(quoteEntryRow);
                for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
                    String quoteKey = entry.getKey() + QUOTE_ENTRYTITY_SUFFIX;
                    if (quoteEntryProp.containsKey(quoteKey)) {
                        // Any field whose name contains "price" is copied as a BigDecimal parsed
                        // from its text. price and taxprice also fill excludeunittax2 and
                        // includeunittax2 with the converted values, while price2 and taxprice2
                        // keep the raw ones.
                        if (entry.getKey().contains("price")) {
                            BigDecimal newPrice1 = new BigDecimal(entry.getValue().toString());
                            if ("price".equals(entry.getKey())) {
                                addQuoteEntry.set("excludeunittax" + QUOTE_ENTRYTITY_SUFFIX,
                                        realPrice);
                            } else if ("taxprice".equals(entry.getKey())) {
                                addQuoteEntry.set("includeunittax" + QUOTE_ENTRYTITY_SUFFIX,
                                        settleTaxPrice);
                            }
                            addQuoteEntry.set(quoteKey, newPrice1);
                            continue;
                        }
                        // Base-data fields store the source id under the "_id" name; other fields
                        // are copied as they are.
                        addQuoteEntry.set(quoteKey + (allQuoteBaseFields.contains(quoteKey) ? "_id" : ""),
                                entry.getValue());
                    }
                }

                // The material name text falls back to materialname only for rows that are not
                // disposable and have no text. The inquiry row is written on every pass, so the
                // last quote row decides its value.
                if (!isdisposable && StringUtils.isEmpty(quoteEntryRow.getString("materialnametext"))) {
                    addInquiry.set("materialnametext" + INQUIRY_ENTRYTITY_SUFFIX, quoteEntryRow.getString("materialname"));
                    addQuoteEntry.set("materialnametext" + QUOTE_ENTRYTITY_SUFFIX, quoteEntryRow.getString("materialname"));
                } else {
                    addInquiry.set("materialnametext" + INQUIRY_ENTRYTITY_SUFFIX, quoteEntryRow.getString("materialnametext"));
                    addQuoteEntry.set("materialnametext" + QUOTE_ENTRYTITY_SUFFIX, quoteEntryRow.getString("materialnametext"));
                }

            }
            // This runs once, after every quote row is added and registered in quoteInfoMap. The
            // rule, bound to the same collection and map by initRule, sees all rows.
            if (!quoteEntry.isEmpty()) {
                rule.adopt();
            }
            // These statistics are set even when no row was adopted.
            addInquiry.set("validnum" + INQUIRY_ENTRYTITY_SUFFIX, validnum);
            addInquiry.set("minprice" + INQUIRY_ENTRYTITY_SUFFIX, minPrice);
            addInquiry.set("maxprice"  + INQUIRY_ENTRYTITY_SUFFIX, maxPrice);
            addInquiry.set("newprice" + INQUIRY_ENTRYTITY_SUFFIX, newPrice);
            // The average keeps sumPrice's scale with HALF_UP rounding; e.g. a sum of 33.5 over 4
            // rows gives 8.375, which rounds to 8.4.
            addInquiry.set("avgprice" + INQUIRY_ENTRYTITY_SUFFIX,
                    sumPrice.divide(new BigDecimal(quoteEntry.size()), sumPrice.scale(), RoundingMode.HALF_UP));
            // fill runs after statistics and adoption but before the confirmed values are copied
            // onto the adopted rows below.
            if (fill != null) {
                fill.apply(param);
            }
            // The adopt set holds 1-based positions into this row's quote entries, so index 1 is
            // element 0; positions outside 1..size are skipped.
            for (Integer index : rule.getAdoptSet()) {
                if (index <= 0 || index > addInquiry.getDynamicObjectCollection(QUOTE_ENTRYTITY).size()) {
                    continue;
                }
                DynamicObject addQuoteEntry = addInquiry.getDynamicObjectCollection(QUOTE_ENTRYTITY).get(index - 1);
                // Finds the original quote row again through the entry id copied into entryid2.
                DynamicObject setEntry = quoteInfoMap.get(addQuoteEntry.getString("entryid2"));
                int settleamtprecision = setEntry.getInt("settleamtprecision");
                BigDecimal exrate = setEntry.getBigDecimal("exrate");
                String entryquotation = setEntry.getString("entryquotation");
                BigDecimal realTaxPrice = CommonUtil.getBigDecimalPro(setEntry.get("taxprice"));
                setAdoptQuoteInfo(setEntry, addQuoteEntry, exrate, settleamtprecision, realTaxPrice, entryquotation);
            }
        }
    }


    /**
     * Marks a quote row as adopted (result2 "1", the value setAndAddCompareEntry later filters on)
     * and copies its confirmed price, tax, quantity and amounts. It also adds the converted
     * amounts into the per-quote-bill totals.
     */
    private void setAdoptQuoteInfo(DynamicObject setEntry, DynamicObject addQuoteEntry, BigDecimal exrate, int settleamtprecision, BigDecimal realTaxPrice, String entryquotation) {
        BigDecimal price = CommonUtil.getBigDecimalPro(setEntry.get("price"));
        BigDecimal qty = CommonUtil.getBigDecimalPro(setEntry.get("qty"));
        BigDecimal baseqty = CommonUtil.getBigDecimalPro(setEntry.get("basicqty"));
        BigDecimal taxRate = CommonUtil.getBigDecimalPro(setEntry.get("taxrate"));
        Long taxRateId = setEntry.getLong("taxrateid");
        // This result value is the one setAndAddCompareEntry selects bill lines by.
        addQuoteEntry.set(RESULT + QUOTE_ENTRYTITY_SUFFIX, "1");
        addQuoteEntry.set(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX, price);
        addQuoteEntry.set(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX, realTaxPrice);
        addQuoteEntry.set(CFMTAXRATE + QUOTE_ENTRYTITY_SUFFIX, taxRate);
        addQuoteEntry.set(CFMTAXRATEID + QUOTE_ENTRYTITY_SUFFIX + "_id", taxRateId);
        addQuoteEntry.set(CFMQTY + QUOTE_ENTRYTITY_SUFFIX, qty);
        addQuoteEntry.set(CFMBASEQTY + QUOTE_ENTRYTITY_SUFFIX, baseqty);

        BigDecimal cfmAmount = CommonUtil.getBigDecimalPro(setEntry.get("amount"));
        BigDecimal cfmTaxAmount = CommonUtil.getBigDecimalPro(setEntry.get("taxamount"));
        // 分录上的含税金额/不含税金额不做汇率换算，仅统计值换算
        addQuoteEntry.set(CFMAMOUNT + QUOTE_ENTRYTITY_SUFFIX, cfmAmount);
        addQuoteEntry.set(CFMTAXAMOUNT + QUOTE_ENTRYTITY_SUFFIX, cfmTaxAmount);
        // Totals are keyed by quote bill number: infos[0] is the untaxed amount and infos[1] the
        // taxed amount, both converted at settle amount precision. For example, two adopted rows
        // of one bill converting to 100 and 50 give infos[0] = 150.
        BigDecimal[] infos = adoptQuoteInfoMap.get(setEntry.getString("billno"));
        cfmAmount = MultCurrencyCalImpl.convertByExrate(cfmAmount, exrate, settleamtprecision, entryquotation);
        cfmTaxAmount = MultCurrencyCalImpl.convertByExrate(cfmTaxAmount, exrate, settleamtprecision, entryquotation);
        if (infos != null) {
            infos[0] = infos[0].add(cfmAmount);
            infos[1] = infos[1].add(cfmTaxAmount);
        } else {
            // On the first adopted row of a bill, null converted amounts start the totals at zero.
            if (cfmAmount == null) {
                cfmAmount = BigDecimal.ZERO;
            }
            if (cfmTaxAmount == null) {
                cfmTaxAmount = BigDecimal.ZERO;
            }
            infos = new BigDecimal[] {cfmAmount, cfmTaxAmount};
            adoptQuoteInfoMap.put(setEntry.getString("billno"), infos);
        }
    }

    /**
     * 获取数据模型<br>
     * <p>模型组装了比价数据结构</p>
     *
     * @return
     */
    public DynamicObject getDataModel() {
        // The same instance that adoptByRule fills, not a copy.
        return this.dataModel;
    }

    /**
     * 构建并保存采购比价单
     *
     * @param inquiryNo
     * @param bill
     * @param plugin
     * @return
     */
    public Object[] toTargetBill(String inquiryNo, DynamicObject bill, AbstractSouCompareBatchPlugin plugin) {
        // An empty array means either no bill could be built or the save did not go through.
        DynamicObject billObj = buildTargetBill(inquiryNo, bill, plugin);
        if (billObj == null) {
            return new Object[0];
        }
        return persistCompareBill(billObj, inquiryNo);
    }

    public DynamicObject buildTargetBill(String inquiryNo, DynamicObject bill, AbstractSouCompareBatchPlugin plugin) {
        // No inquiry data or no plugin means no bill is built, and the caller gets null.
        DynamicObjectCollection inquiryCol = AdoptionHelper.getInquiryData(inquiryNo);
        if (inquiryCol.isEmpty() || plugin == null) {
            return null;
        }

        // The plugin gets this model before the head is created and again after, so its entry
        // builders can reach the adopted data.
        plugin.setAdoptionModel(this);
        // source 0 means the caller passed an existing bill; 1 means a new head is created from
        // the first inquiry row. The entry-builder calls below differ by source.
        int source = 0;
        DynamicObject billObj;
        if (bill != null) {
            billObj = bill;
        } else {
            source = 1;
            billObj = plugin.createCompareBillHead(inquiryCol.get(0), null);
            plugin.setAdoptionModel(this);
        }
        if (billObj == null) {
            return null;
        }
        if (source == 0) {
            //创建比较单报价分录
            plugin.createCompareQuoEntry(billObj,"quoentry", inquiryNo, source);
            //创建比较单物料分录
            plugin.createCompareBillEntry(billObj,"materialentry", source);
        } else {
            plugin.createCompareQuoEntry(billObj,"quoentry");
            plugin.createCompareBillEntry(billObj,  "materialentry");
        }
        // 金额统一计算
        Cal4MultCurrencyObj obj = new Cal4MultCurrencyObj();
        obj.calByQty(billObj, "materialentry");
        plugin.setQuoEntry(billObj, source);
        //生成阶梯价格分录
        LadderPriceHelper.createCompareLadderPrice(billObj);

        // 由datamodel获取比较范围
        if (this.dataModel != null && billObj.containsProperty("comparerange")) {
            billObj.set("comparerange", this.dataModel.get("comparerange"));
        }
        return billObj;
    }

    /**
     * 持久化采购比价单
     *
     * @param billObj
     * @return
     */
    public Object[] persistCompareBill(DynamicObject billObj, String inquiryNo) {
        // Exactly one saved bill is required; anything else returns an empty array without
        // touching attachments.
        Object[] bills = SaveServiceHelper.save(new DynamicObject[] {billObj});
        if (bills.length == 1) {
            // The bill is reloaded by its saved key, so the attachment step works on the stored
            // entries.
            billObj = BusinessDataServiceHelper.loadSingle(((DynamicObject) bills[0]).getPkValue(), "sou_compare");
            // Quote attachments are saved in their own call, before the transaction below opens.
            List<DynamicObject> attachs = wrapBillSupEntryAttachment(billObj);
            if (!attachs.isEmpty()) {
                SaveServiceHelper.save(attachs.toArray(new DynamicObject[0]));
            }
            // 复制询价单附件
            DynamicObjectCollection inquiryCol = AdoptionHelper.getInquiryData(inquiryNo);
            if (!inquiryCol.isEmpty()) {
                DynamicObject inquiryObj = inquiryCol.get(0);
                if (inquiryObj != null) {
                    AttachmentUtil.copyAttachment("sou_inquiry", inquiryObj.getLong("id"), "attachmentpanel", "sou_compare",
                            billObj.getLong("id"), "inquiryattachpanel");
                }
            }
            // The backend save runs in a new transaction; on success the result of the first save
            // is returned.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    // 后台触发保存操作，忽略权限
                    OperateExecuteHelper.triggerSaveBackendIgnoreRights("sou_compare", new DynamicObject[] {billObj});
                } catch (KDBizException e) {
                    // 标记事务只能回滚
                    txHandle.markRollback();
                    // 已保存的附件不在当前事务内，需要手动删除
                    rollbackMainDbData(attachs);
                    return new Object[0];
                }
                return bills;
            }
        }
        return new Object[0];
    }

    /**
     * 删除已保存的附件
     *
     * @param attachs
     */
    private void rollbackMainDbData(List<DynamicObject> attachs) {
        try {
            // Collects the keys of the attachment rows saved earlier and deletes them as
            // bd_attachment.
            List<Object> ids = new ArrayList<>();
            attachs.forEach(attach -> ids.add(attach.getPkValue()));
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("bd_attachment");
            DeleteServiceHelper.delete(type, ids.toArray());
        } catch (Exception e) {
            // The error is only logged, so the caller still gets the empty result from
            // persistCompareBill.
            logger.error("rollback AdoptionModel bd_attachment fail：" + e.getMessage());
        }
    }

    /**
     * 将报价单附件复制到比价单报价分录附件
     */
    private List<DynamicObject> wrapBillSupEntryAttachment(DynamicObject billObj) {
        // Each quote entry's attachment list is cleared and the entry is indexed by its quote bill
        // id. If two entries share a quote bill id, the later one wins. Attachments are then read
        // for the same ids from both sou_quote and quo_quote.
        List<DynamicObject> atts = new ArrayList<>();
        DynamicObjectCollection quoentry = billObj.getDynamicObjectCollection("quoentry");
        List<Long> quoEntryIds = new ArrayList<>();
        Map<String, DynamicObject> supEntryMap = new HashMap<>();
        for (DynamicObject quoEntry : quoentry) {
            quoEntryIds.add(quoEntry.getLong("quotebillid"));
            DynamicObjectCollection quoentryatt = quoEntry.getDynamicObjectCollection("quoentryatt");
            quoentryatt.clear();
            supEntryMap.put(quoEntry.getString("quotebillid"), quoEntry);
        }
        Map<String, List<Map<String, Object>>> attachments =
                AttachmentServiceHelper.getAttachments("sou_quote", quoEntryIds.toArray(), "attachmentpanel", false);
        Map<String, List<Map<String, Object>>> quoAttachments =
                AttachmentServiceHelper.getAttachments("quo_quote", quoEntryIds.toArray(), "attachmentpanel", false);
        atts.addAll(dealAttachments(attachments, supEntryMap));
        atts.addAll(dealAttachments(quoAttachments, supEntryMap));
        return atts;
    }

    /**
     * dealAttachments
     *
     * @param attachments
     * @param supEntryMap
     */
    private List<DynamicObject> dealAttachments(Map<String, List<Map<String, Object>>> attachments, Map<String, DynamicObject> supEntryMap) {
        List<DynamicObject> atts = new ArrayList<>();
        // Attachment keys with no matching quote entry are skipped.
        attachments.forEach((attachKey, values) -> {
            DynamicObject entry = supEntryMap.get(attachKey);
            if (entry != null) {
                DynamicObjectCollection quoentryatt = entry.getDynamicObjectCollection("quoentryatt");
                for (Map<String, Object> attach : values) {
                    copyAttachmentFile(attach, quoentryatt, atts);
                }
            }
        });
        return atts;
    }

    /**
     * Builds a new bd_attachment from the source file's name, size, url and type, with a fresh id
     * from DB.genLongId, a random "rc-upload-" uid and number, status "B", tempfile 1, the current
     * time in milliseconds and the current user. It links the new row into attCol through
     * fbasedataid and adds it to atts for the caller to save; a null map is ignored.
     */
    public static void copyAttachmentFile(Map<String, Object> att, DynamicObjectCollection attCol,
        List<DynamicObject> atts) {
        if (att == null) {
            return;
        }
        DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        attObj.set("name", att.get("name"));
        attObj.set("size", att.get("size"));
        attObj.set("uid", "rc-upload-" + UUID.randomUUID().toString());
        attObj.set("url", att.get("url"));
        attObj.set("type", att.get("type"));
        attObj.set("tempfile", 1);

        // 生成附件主键
        long id = DB.genLongId("bd_attachment");

        attObj.set("id", id);
        attObj.set("pageid", "");
        attObj.set("number", UUID.randomUUID().toString());
        attObj.set("status", "B");
        // 当前时间
        Date now = TimeServiceHelper.now();
        attObj.set("modifytime", now.getTime());
        attObj.set("creator", UserServiceHelper.getCurrentUserId());
        attCol.addNew().set("fbasedataid", attObj);
        atts.add(attObj);
    }

    /**
     * rebuildBillPkIds
     *
     * @param pkIds
     * @return
     */
    private List<String> rebuildBillPkIds(Object[] pkIds) {
        // Turns keys into text, skipping nulls; a null array gives an empty list.
        ArrayList<String> pkList = new ArrayList<>();
        if (pkIds == null) {
            return pkList;
        }
        for (Object pk : pkIds) {
            if (pk == null) {
                continue;
            }
            pkList.add(String.valueOf(pk));
        }
        return pkList;
    }

    /**
     * <p> 为比价单创建物料分录
     * 通过报价分录的来源分录id与询价分录对应
     *
     * @param billObj
     * @param entryKey
     * @param source 0 表示已有比价单，否则为新建
     */
    public void createCompareBillEntry(DynamicObject billObj, String entryKey, AbstractSouCompareBatchPlugin plugin, int source) {
        // Maps inquiry and quote fields of the comparison-tool model to sou_compare materialentry
        // fields through the plugin's black and white lists. It then rebuilds the entries of an
        // existing bill or fills a new one from adopted quote rows.
        DynamicObjectCollection entrys = billObj.getDynamicObjectCollection(entryKey);
        DynamicObjectCollection inquiryCols = dataModel.getDynamicObjectCollection(INQUIRY_ENTRYTITY);
        DataEntityPropertyCollection inquiryProperties = ((EntityType) ((MainEntityType) dataModel.getDynamicObjectType()).getAllEntities().get(INQUIRY_ENTRYTITY)).getProperties();
        DataEntityPropertyCollection quoteProperties = ((EntityType) ((MainEntityType) dataModel.getDynamicObjectType()).getAllEntities().get(QUOTE_ENTRYTITY)).getProperties();
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType("sou_compare");
        EntityType entityType = (EntityType) dataEntityType.getAllEntities().get("materialentry");
        DataEntityPropertyCollection properties = entityType.getProperties();
        Map<String, String> inquiryPropMap = AdoptionHelper.dealCompareProMap(inquiryProperties, plugin.getInquiryEntryBlackMap(), properties, plugin.getInquiryEntryWhiteMap(), INQUIRY_ENTRYTITY_SUFFIX);
        Map<String, String> quotePropMap = AdoptionHelper.dealCompareProMap(quoteProperties, plugin.getCompareQuoteBlackMap(), properties, plugin.getCompareQuoteWhiteMap(), QUOTE_ENTRYTITY_SUFFIX);
        List<DynamicObject> entryList = new ArrayList<>();
        // The relation info is built from dataModel, so adoptByRule must have filled its
        // inquiry_entry rows first.
        InquiryQuoteRelationInfo inquiryQuoteRelationInfo = InquiryInfoHelper.convertToInquiryQuoteRelationInfo(this.dataModel);

        // 构建报价单分录ID -> 询价ID跟询价分录主键的映射
        buildQuoteInquiryTraceMap(inquiryCols);

        // On an existing bill, each entry's srcentryid is a quote entry id, and the service maps
        // it to its source entry id.
        if (!entrys.isEmpty()) {
            //说明是改单
            Set<Long> entryIds = new HashSet<>();
            for (DynamicObject entry : entrys) {
                entryIds.add(entry.getLong("srcentryid"));
            }
            ISouInquiryRelationService service = (ISouInquiryRelationService) ServiceFactory.getService(ISouInquiryRelationService.class);
            Map<Long, String> quoteEntryIdSourceEntryIdMap = service.getQuoteEntryIdSourceEntryIdMap(entryIds);
            Iterator<DynamicObject> iterator = entrys.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                String quoteSourceEntryId = quoteEntryIdSourceEntryIdMap.get(entry.getLong("srcentryid"));
                // An entry whose source id is in sourceEntryIds is dropped and replaced by every
                // adopted quote row of that group. The group is taken out of the map, so a second
                // entry with the same source id adds nothing.
                if (StringUtils.isNotEmpty(quoteSourceEntryId) && sourceEntryIds.contains(quoteSourceEntryId)) {
                    //重新构建对应的比较单分录，用移除防止重复
                    InquiryQuoteEntryRelationInfo inquiryQuoteEntryRelationInfo = inquiryQuoteRelationInfo.getInquiryQuoteEntryRelationInfoMap().remove(quoteSourceEntryId);
                    if (inquiryQuoteEntryRelationInfo != null) {
                        List<DynamicObject> quoteEntryList = inquiryQuoteEntryRelationInfo.getQuoteEntryList();
                        for (DynamicObject quoteCol : quoteEntryList) {
                            setAndAddCompareEntry(entryList, inquiryPropMap, quotePropMap, (DynamicObject) quoteCol.getParent(), quoteCol);
                        }
                    }
                    iterator.remove();
                } else {
                    //保留原分录，按供应商更新来源分录id
                    InquiryQuoteEntryRelationInfo inquiryQuoteEntryRelationInfo = inquiryQuoteRelationInfo.getInquiryQuoteEntryRelationInfoMap().remove(quoteSourceEntryId);
                    if(inquiryQuoteEntryRelationInfo != null) {
                        List<DynamicObject> quoteEntryList = inquiryQuoteEntryRelationInfo.getQuoteEntryList();
                        for(DynamicObject quoteCol: quoteEntryList) {
                            long compareToolSupplierId = quoteCol.getLong("supplier2_id");
                            long compareSupplierId = entry.getLong("supplier_id");
                            if(compareSupplierId == compareToolSupplierId) {
                                entry.set("srcentryid", quoteCol.getLong("entryid2"));
                            }
                        }
                    }

                    // Kept and rebuilt entries share one numbering, taken from their position in
                    // entryList.
                    entry.set("seq", entryList.size() + 1);
                    entryList.add(entry);
                }
            }
        } else {
            //说明是新建
            int size = source == 0 ? inquiryCols.size() : inquiryCols.size() - 1;
            for (int i = 0; i < size; i++) {
                //比较单询价单分录
                DynamicObject inquiryCol = inquiryCols.get(i);
                DynamicObjectCollection quoteCols = inquiryCol.getDynamicObjectCollection(QUOTE_ENTRYTITY);
                for (DynamicObject quoteCol : quoteCols) {
                    String quoEntryId = quoteCol.getString("entryid2");
                    //quoteEntryIdSourceIdMap结构是报价单分录id -> 来源分录id
                    Map<String, String> quoteEntryIdSourceIdMap = inquiryQuoteRelationInfo.getQuoteEntryIdSourceIdMap();
                    if (quoteEntryIdSourceIdMap != null) {
                        String sourceEntryId = quoteEntryIdSourceIdMap.get(quoEntryId);
                        // A quote row is taken when its source id is in sourceEntryIds, or
                        // whenever that set is empty; setAndAddCompareEntry still drops rows that
                        // were not adopted.
                        if (sourceEntryIds.contains(sourceEntryId)) {
                            setAndAddCompareEntry(entryList, inquiryPropMap, quotePropMap, inquiryCol, quoteCol);
                        } else if (sourceEntryIds.isEmpty()) {
                            setAndAddCompareEntry(entryList, inquiryPropMap, quotePropMap, inquiryCol, quoteCol);
                        }
                    }
                }
            }
        }
        // When nothing was collected the collection is left as is, including any removals made
        // above.
        if (!entryList.isEmpty()) {
            entrys.clear();
            entrys.addAll(entryList);
        }
    }

    private void setAndAddCompareEntry(List<DynamicObject> entryList, Map<String, String> inquiryPropMap, Map<String, String> quotePropMap, DynamicObject inquiryCol, DynamicObject quoteCol) {
        // Only rows marked "1" by setAdoptQuoteInfo become bill entries; all others are ignored.
        String result = quoteCol.getString("result2");
        if ("1".equals(result)) {
            //采纳
            String quoEntryId = quoteCol.getString("entryid2");
            // Records the adopted quote entry id and its confirmed quantity; both collections keep
            // growing across calls.
            if (!quoEntryId.isEmpty()) {
                quoEntryIdList.add(Long.valueOf(quoEntryId));
                BigDecimal cfmqty = quoteCol.getBigDecimal("cfmqty2");
                quoEntryId_CompareQty.put(quoEntryId, cfmqty);
            }

            DynamicObject entry = ORMUtil.newDynamicObject("sou_compare.materialentry");
            // Inquiry fields are written first and quote fields second, so a target field mapped
            // from both ends up with the quote value.
            setCompareEntry(inquiryPropMap, entry, inquiryCol);
            setCompareEntry(quotePropMap, entry, quoteCol);
            entry.set("seq", entryList.size() + 1);
            entry.set("entrystatus", BillEntryStatusEnum.COMMON.getVal());

            // 设置询价单ID和表体ID
            if (StringUtils.isNotEmpty(quoEntryId)) {
                // No trace entry means inquiryid and inquiryentryid stay unset on this line.
                long[] traceIds = quoteInquiryTraceMap.get(Long.valueOf(quoEntryId));
                if (traceIds != null) {
                    entry.set("inquiryid", traceIds[0]);
                    entry.set("inquiryentryid", traceIds[1]);
                }
            }

            entryList.add(entry);
        }
    }

    /**
     * @param propMap
     * @param entry
     * @param quoteCol
     */
    private void setCompareEntry(Map<String, String> propMap, DynamicObject entry, DynamicObject quoteCol) {
        // propMap maps source field names to target field names. Base data, currency and org
        // properties copy the source "_id" value into the target "_id" field, with null becoming
        // 0L; other fields are copied as they are.
        for (Iterator<Map.Entry<String, String>> iterator = propMap.entrySet().iterator();
            iterator.hasNext(); ) {
            Map.Entry<String, String> next = iterator.next();
            IDataEntityProperty property = (IDataEntityProperty) quoteCol.getDataEntityType().getProperties().get(next.getKey());
            Object value = quoteCol.get(next.getKey());
            if (property instanceof BasedataProp || property instanceof CurrencyProp || property instanceof OrgProp) {
                value = quoteCol.get(next.getKey() + "_id");
                entry.set(next.getValue() + "_id", value == null ? 0L : value);
                continue;
            } else if (property instanceof BigDecimal) {
                entry.set(next.getValue(), CommonUtil.getBigDecimalPro(value));
                continue;
            }

            entry.set(next.getValue(), value);
        }
    }

    /**
     * 获取采纳规则，可由扩展插件替换
     *
     * @return
     */
    public AdoptionRule getRule() {
        // Created once per instance. The extension point may supply rules, and the last one
        // returned is used; with none, a default AdoptionRule is used.
        if (rule == null) {
            ISouCompareToolAdopt plugin = new ISouCompareToolAdopt() {
                @Override
                public AdoptionRule wrapAdoptRule() {
                    return new AdoptionRule();
                }
            };
            PluginProxy<ISouCompareToolAdopt> pluginProxy = PluginProxy.create(plugin, ISouCompareToolAdopt.class, "SCM_SOU_COMPARETOOL_ADOPT", null);
            List<AdoptionRule> rules = pluginProxy.callReplace(im -> im.wrapAdoptRule());
            if (rules.size() >= 1) {
                rule = rules.get(rules.size() - 1);
            } else {
                rule = new AdoptionRule();
            }
        }
        // The hand-picked ids are handed over again on every call, so ids added after the rule was
        // created still reach it.
        rule.setElectionQuoteEntryIds(quoteEntryIds);
        return rule;
    }

    public Map<String, BigDecimal[]> getAdoptQuoteInfoMap() {
        return adoptQuoteInfoMap;
    }

    public List<Long> getQuoEntryIdList() {
        return quoEntryIdList;
    }

    public Map<String, BigDecimal> getQuoEntryId_CompareQty() {
        return quoEntryId_CompareQty;
    }

    public void setQuoteEntryIdsFromPageCache(IPageCache pageCache) {
        // The cached value is a JSON list of Long; a missing or empty value leaves the set
        // unchanged, and any ids found are added to it.
        String entryIdStr = pageCache.get(ELECTION_QUOTE_ENTRYID);
        if (StringUtils.isNotEmpty(entryIdStr)) {
            List<Long> longList = SerializationUtils.fromJsonStringToList(entryIdStr, Long.class);
            quoteEntryIds.addAll(longList);
        }
    }

    /**
     * 预置人工选中的报价
     *
     * @param ids
     */
    public void setQuoteEntryIds(Set<Long> ids) {
        // Null is ignored; new ids are merged with those already present.
        if (ids != null) {
            this.quoteEntryIds.addAll(ids);
        }
    }

    /**
     * Returns the live set, so ids a caller adds narrow what createCompareBillEntry builds.
     */
    public Set<String> getSourceEntryIds() {
        return sourceEntryIds;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    /**
     * initDataSource uses this as the inquiry filter; the field is transient, so it is not
     * serialized with the model.
     */
    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
    
    /**
     * 构建报价单分录ID -> 询价ID跟询价分录主键的映射
     */
    private void buildQuoteInquiryTraceMap(DynamicObjectCollection inquiryCols) {
        // Cleared first, so the map holds only the quote entries of the current inquiry rows.
        quoteInquiryTraceMap.clear();
        Set<Long> allQuoteEntryIds = new HashSet<>();
        
        for (int i = 0; i < inquiryCols.size(); i++) {
            DynamicObject inquiryCol = inquiryCols.get(i);
            DynamicObjectCollection quoteCols = inquiryCol.getDynamicObjectCollection(QUOTE_ENTRYTITY);
            for (DynamicObject quoteCol : quoteCols) {
                String qeId = quoteCol.getString("entryid2");
                // Empty and "0" ids are skipped, so rows without a real quote entry are never
                // queried.
                if (StringUtils.isNotEmpty(qeId) && !"0".equals(qeId)) {
                    allQuoteEntryIds.add(Long.valueOf(qeId));
                }
            }
        }
        
        // A single query on sou_quote fetches the inquiry id and inquiry entry id for all
        // collected quote entries; ids the query does not return stay out of the map.
        if (!allQuoteEntryIds.isEmpty()) {
            // 批量查询报价单分录对应的询价单ID及询价分录ID
            DynamicObjectCollection results = QueryServiceHelper.query("sou_quote",
                "materialentry.id,materialentry.inquiryid,materialentry.inquiryentryid",
                new QFilter[]{
                    new QFilter("materialentry.id", "in", allQuoteEntryIds)
                });
            
            for (DynamicObject row : results) {
                quoteInquiryTraceMap.put(row.getLong("materialentry.id"),
                    new long[]{row.getLong("materialentry.inquiryid"), 
                               row.getLong("materialentry.inquiryentryid")});
            }
        }
    }
}
