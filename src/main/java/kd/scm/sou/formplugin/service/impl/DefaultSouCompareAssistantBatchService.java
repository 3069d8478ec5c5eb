/*
 * Derives reference tax-inclusive prices for the materials on the model's "inquiry_entry" rows
 * from audited "sou_compare" bills. Only bills whose inquiry number joins to a non-terminated
 * "sou_inquiry" bill in the same month window count. getMinPrice groups those rows by material and
 * quote currency, converts each group's minimum into the model's currency and keeps the lowest per
 * material. getLastComparePrice keeps the latest row per purchase-org-and-material key and
 * converts it through the model's exchange table. It throws KDBizException when no positive rate
 * exists. All filter builders share one date rule: a positive monthnum gives a window reaching
 * back monthnum - 1 months, and anything else uses 24. A "comparerange" of "A" drops the org
 * restriction.
 */
package kd.scm.sou.formplugin.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.OrgTypeEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExchangeHelper;
import kd.scm.common.util.OrgUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.formplugin.service.ISouCompareAssistantBatchService;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DefaultSouCompareAssistantBatchService implements ISouCompareAssistantBatchService {

    private Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * 键值拼接分隔符
     */
    public static final String PARTITION = "_";

    /**
     * 获取物料最低报价的含税单价(按询价单结算币换算)<P>
     *
     * @return Map(K,V) K:物料id,V:最低含税单价
     * @Param [model, monthnum]
     */
    @Override
    public Map<String, BigDecimal> getMinPrice(IDataModel model, int monthnum) {
        // Material ids come from the "material1" field of every inquiry entry and feed both the
        // compare filter and the inquiry filter.
        DynamicObjectCollection inquiryEntryCols = model.getEntryEntity("inquiry_entry");
        List<Long> materialIdList = DynamicObjectUtil.col2ListId(inquiryEntryCols, "material1");

        String selectFields = "org,inquiryno,materialentry.quotecurr curr,materialentry.material material,materialentry.taxprice*materialentry.exrate settletaxprice,materialentry.taxprice taxprice";
        Map<String, BigDecimal> mat_priceMap = new HashMap<String, BigDecimal>();

        // 获取未终止的询价单
        try (DataSet cols = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_inquiry", "billno as inquiryNo",
                new QFilter[]{this.buildNoTerminatedInquiryFilter(monthnum, materialIdList)}, "billdate");
             DataSet compareDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_compare",
                selectFields, new QFilter[]{this.buildMinFilter(materialIdList, model, monthnum)}, "billdate")) {
            // The inner join on inquiry number discards compare rows whose inquiry bill is
            // terminated or outside the window.
            try (DataSet compareColSet = compareDataSet.join(cols).on("inquiryno", "inquiryNo")
                    .select(new String[]{"org", "inquiryno", "curr", "material", "settletaxprice", "taxprice"})
                    .finish()) {
                // Each aggregate is computed independently per material and currency group. The
                // minimum settletaxprice and the minimum taxprice can therefore come from
                // different rows.
                GroupbyDataSet groupDataSet = compareColSet.groupBy(new String[]{"material", "curr"});
                DynamicObjectCollection compareCols = ORM.create()
                        .toPlainDynamicObjectCollection(groupDataSet.min("settletaxprice").min("taxprice").finish());
                Object settCurr = model.getValue("curr");
                List<Long> companyids = null;
                Object purOrg = model.getValue("purorg");
                // If the model has no purchase org or no currency, the loop is skipped and an
                // empty map is returned.
                if (null != purOrg && null != settCurr) {
                    DynamicObject purOrgObj = ((DynamicObject) purOrg);
                    DynamicObject settCurrObj = (DynamicObject) settCurr;
                    for (DynamicObject compareCol : compareCols) {

                        Object material = compareCol.get("material");
                        Object curr1 = compareCol.get("curr");
                        if (null != material && null != curr1) {
                            BigDecimal taxPrice = CommonUtil.getBigDecimalPro(compareCol.get("taxprice"));
                            // When the group's quote currency equals the model's currency
                            // (compared as strings of the ids), the price is taken as-is and
                            // replaces the stored one only if it is lower.
                            if (settCurrObj.getPkValue().toString().equals(curr1.toString())) {
                                BigDecimal price = mat_priceMap.get(material.toString());
                                if (null == price || taxPrice.compareTo(price) < 0) {
                                    mat_priceMap.put(material.toString(), taxPrice);
                                }
                            } else {
                                // The accounting orgs linked to the purchase org are looked up.
                                // The first one supplies the rate context, or 0 when the list is
                                // empty.
                                companyids = OrgUtil.getToOrg(OrgTypeEnum.PURCHASE.getVal(),
                                        OrgTypeEnum.ACCOUNTING.getVal(), (Long) purOrgObj.getPkValue());
                                BigDecimal exchange = ExchangeHelper.getExChangeRateByOrg(
                                        Long.valueOf(settCurrObj.getPkValue().toString()), (Long) curr1,
                                        companyids.isEmpty() ? Long.valueOf(0L) : companyids.get(0));
                                // A missing or zero rate falls back to 1, so the price is kept in
                                // its quote currency rather than dropped.
                                if (exchange == null || exchange.compareTo(BigDecimal.ZERO) == 0) {
                                    exchange = BigDecimal.ONE;
                                }
                                // 按结算币单价精度处理后乘以汇率
                                taxPrice = taxPrice
                                        .setScale(settCurr == null ? 6 : ((DynamicObject) settCurr).getInt("priceprecision"),
                                                BigDecimal.ROUND_HALF_UP)
                                        .multiply(exchange);
                                BigDecimal price = mat_priceMap.get(material.toString());
                                if (null == price || taxPrice.compareTo(price) < 0) {
                                    mat_priceMap.put(material.toString(), taxPrice);
                                }
                                compareCol.set("taxprice", taxPrice);
                            }
                        }

                    }
                }
            }
        }
        return mat_priceMap;
    }

    /**
     * The condition keeps entries of the given materials with positive tax price and positive rate
     * on audited bills. For example, monthnum 3 keeps billdate from getPreviousSomeMonth(now, 2)
     * up to the end-of-day value returned by getFormatDateEndMaxDate. A monthnum of 0 or less
     * falls back to 24 months.
     */
    private QFilter buildCommonFilter(List<Long> materialIdList, int monthnum) {
        QFilter filter = new QFilter("materialentry.material", 	QCP.in,materialIdList);
        filter.and("materialentry.taxprice", 	      QCP.large_than,0);
        filter.and("materialentry.exrate", 	          QCP.large_than,0);
        // 获取审核状态的比价单
        filter.and("billstatus", QCP.equals, BillStatusEnum.AUDIT.getVal());
        Date date = new Date();
        // 默认获取近24个月的经过审核的比价单
        if (monthnum > 0) {
            filter.and("billdate", QCP.less_equals, DateUtil.getFormatDateEndMaxDate(date));
            filter.and("billdate", QCP.large_equals, DateUtil.getPreviousSomeMonth(date, monthnum - 1));
        } else {
            filter.and("billdate", QCP.less_equals, DateUtil.getFormatDateEndMaxDate(date));
            filter.and("billdate", QCP.large_equals, DateUtil.getPreviousSomeMonth(date, 24));
        }
        return filter;
    }

    /**
     * For a group comparison no org condition is added. Otherwise the model's purchase org is
     * used, or every purchase org the user may view on "sou_compare" when the model has none.
     */
    public QFilter buildMinFilter(List<Long> materialIdList, IDataModel model, int monthnum) {
        // 判断是否是集团比价
        boolean isGroupCompare = this.isGroupCompare(model);
        QFilter filter = this.buildCommonFilter(materialIdList, monthnum);
        if (!isGroupCompare) {
            DynamicObject purOrg = (DynamicObject) model.getValue("purorg");
            if (purOrg == null) {
                // 获取有查看权限的所有采购组织
                filter.and("org", QCP.in,
                        OrgUtil.getAllPurViewPermissionOrgs("sou_compare"));
            } else {
                filter.and("org", QCP.equals, purOrg.getPkValue());
            }
        }
        return filter;
    }

    /**
     * This overload has no model, so it always restricts to the viewable purchase orgs.
     */
    public QFilter buildMinFilter(List<Long> materialIdList, int monthnum) {
        QFilter filter = this.buildCommonFilter(materialIdList, monthnum);
        filter.and("org", QCP.in,
                OrgUtil.getAllPurViewPermissionOrgs("sou_compare"));
        return filter;
    }

    /**
     * Each value first holds "<compareId>_<materialId>_<taxprice>" while rows are read. It is then
     * rewritten to "<compareId>_<convertedPrice>", with the material already carried by the key.
     */
    @Override
    public Map<String, String> getLastComparePrice(IDataModel model, int monthnum) {


        Map<String, String> mat_priceMap = new LinkedHashMap<>();
        DynamicObjectCollection inquiryEntryCols = model.getEntryEntity("inquiry_entry");
        List<Long> materialIdList = new ArrayList<>();
        // Ids are read through "material1.id". Repeated materials simply repeat in the IN list.
        inquiryEntryCols.forEach(inquiryEntry -> {
            long materialId = inquiryEntry.getLong("material1.id");
            materialIdList.add(materialId);
        });
        String selectFields = "id,billno,org,inquiryno,materialentry.quotecurr,materialentry.material.id," +
                "materialentry.taxprice,materialentry.entryrcvorg.id,materialentry.quotecurr.id," +
                "materialentry.quotecurr.name,materialentry.material.isdisposable";
        final DynamicObject inquiryCurr = (DynamicObject) model.getValue("curr");
        final long[] inquiryCurrId = {0L};
        final String[] inquiryCurrName = {""};
        // Without an inquiry currency, the id stays 0 and the name stays empty. The id 0 is then
        // passed to the rate lookup, and the empty name goes into the error message.
        if (inquiryCurr != null) {
            inquiryCurrId[0] = inquiryCurr.getLong("id");
            inquiryCurrName[0] = inquiryCurr.getString("name");
        }
        DynamicObject extable = (DynamicObject) model.getValue("exchtype");
        long extableId;
        // A missing exchange table is logged, and id 0 is passed on to the rate lookup.
        if (extable == null) {
            log.info("获取上一次比价单过程中获取汇率表为空。");
            extableId = 0L;
        } else {
            extableId = extable.getLong("id");
        }

        Map<String, Long> compareCurrMap = new HashMap<>(); // <<比价单ID>_<物料ID>, <比价单行币种ID>>
        Map<Long, String> currNameMap = new HashMap<>(); // Map<币种ID, 比价单行比较币种名称>
        Map<String, String> compareBillnoMap = new HashMap<>(); // <比价单ID, 比价单编号>

        // 上次比价单的过滤条件
        DynamicObject purOrg = (DynamicObject) model.getValue("purorg");
        QFilter qFilter = this.buildLastComparePriceFilter(materialIdList, monthnum,model);
        qFilter.and("materialentry.material.isdisposable", QCP.equals, false);

        // 获取未终止的询价单，按比价单分录序号排序
        try (DataSet cols = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_inquiry", "billno as inquiryNo",
                new QFilter[]{this.buildNoTerminatedInquiryFilter(monthnum, materialIdList)}, "billdate");
             DataSet compareDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_compare",
                selectFields, new QFilter[]{qFilter}, "billdate,materialentry.seq desc")) {

            try (DataSet compareColSet = compareDataSet.join(cols).on("inquiryno", "inquiryNo")
                    .select(new String[]{"id", "billno", "org","materialentry.quotecurr","materialentry.material.id", "materialentry.taxprice",
                            "materialentry.entryrcvorg.id", "materialentry.quotecurr.id",
                            "materialentry.quotecurr.name","materialentry.material.isdisposable"})
                    .finish()) {
                // Bill numbers and quote currencies are recorded for every row so that conversion
                // and error messages can find them by compare id and by
                // "<compareId>_<materialId>".
                compareColSet.forEach(row -> {
                    Long compareCurrId = row.getLong("materialentry.quotecurr.id");
                    String materialId = row.getString("materialentry.material.id");
                    String key = Objects.toString(purOrg != null ? purOrg.getPkValue() : null, "") + PARTITION + materialId;
                    String entryKey = row.getString("id") + PARTITION + materialId;
                    compareBillnoMap.put(row.getString("id"), row.getString("billno"));
                    if (compareCurrId != null) {
                        compareCurrMap.put(entryKey, compareCurrId);
                        currNameMap.put(compareCurrId, row.getString("materialentry.quotecurr.name"));
                    }
                    BigDecimal taxprice = row.getBigDecimal("materialentry.taxprice");
                    // Removing before putting moves the key to the end of the LinkedHashMap. The
                    // result's iteration order follows when each key was last overwritten.
                    mat_priceMap.remove(key);
                    mat_priceMap.put(key, entryKey + PARTITION + taxprice);
                });
            }
        }

        Map<Long, BigDecimal> cacheRateMap = new HashMap<>();
        String inquiryNo = (String) model.getValue("inquiryno");
        String entityName = SouCommonUtil.getBillNameByBillEntity("sou_compare");
        // The stored value splits on "_" into compare id, material id and price. For example,
        // "1001_2002_15.50" looks up the currency under "1001_2002".
        for (Map.Entry<String, String> entry : mat_priceMap.entrySet()) {
            String com_price = entry.getValue();
            String[] split = com_price.split(PARTITION);
            BigDecimal taxprice = new BigDecimal(split[2]);
            Long compareCurrId = compareCurrMap.get(split[0] + PARTITION + split[1]);
            // Without a recorded quote currency the stored price is kept unconverted and
            // unrounded.
            if (compareCurrMap.size() > 0 && compareCurrId != null) {
                taxprice = exchangeTaxprice(compareCurrId, inquiryCurrId[0], extableId, taxprice, cacheRateMap);
                // 汇率获取或换算错误，需要给出提示
                if (null == taxprice) {
                    // The message uses the bill name twice, as %5$s and %6$s, with the compare
                    // bill number, both currency names and the model's inquiry number.
                    String compareBillno = compareBillnoMap.get(com_price.split(PARTITION)[0]);
                    String msg = String.format(
                            ResManager.loadKDString("根据%6$s“%1$s”报价币“%2$s”和询价单“%3$s”结算币“%4$s”转换上次%5$s价格错误，请到汇率表中维护相关币种换算关系。",
                                    "DefaultSouCompareAssistantBatchService_0", "scm-sou-formplugin"),
                            compareBillno, currNameMap.get(compareCurrId), inquiryNo, inquiryCurrName[0],
                            entityName, entityName);
                    throw new KDBizException(msg);
                }
                // 按询价单结算币单价精度处理
                taxprice = taxprice.setScale(inquiryCurr == null ? 6 : inquiryCurr.getInt("priceprecision"),
                        BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.ONE);
            }
            // For example, "1001_2002_15.50" at a rate of 1 and precision 2 becomes "1001_15.50".
            entry.setValue(split[0] + PARTITION + taxprice);
        }
        return mat_priceMap;
    }

    /**
     * 根据汇率换算单价
     *
     * @param compareCurrId 比价单分录比价币种id
     * @param inquiryCurrId 询价单结算币种id
     * @param taxprice      含税单价
     * @param cacheRateMap  缓存中的汇率
     */
    public BigDecimal exchangeTaxprice(long compareCurrId, long inquiryCurrId, long extableId, BigDecimal taxprice, Map<Long, BigDecimal> cacheRateMap) {
        // Equal currencies use a rate of 1 without a lookup. The cache is keyed only by quote
        // currency, which holds because the table and target currency stay fixed for one call.
        // Failed lookups are not cached, so they are retried for each entry. Only a positive rate
        // yields a price, and null tells the caller to raise the error.
        BigDecimal exchangeRate;
        if (inquiryCurrId == compareCurrId) {
            exchangeRate = BigDecimal.ONE;
        } else {
            exchangeRate = cacheRateMap.get(compareCurrId);
            if (exchangeRate == null) {
                exchangeRate = BaseDataServiceHelper.getExchangeRate(extableId,
                        compareCurrId, inquiryCurrId, TimeServiceHelper.now());
                if (null != exchangeRate) {
                    cacheRateMap.put(compareCurrId, exchangeRate);
                }
            }
        }
        if (exchangeRate != null && BigDecimal.ZERO.compareTo(exchangeRate) < 0) {
            taxprice = taxprice.multiply(exchangeRate);
            return taxprice;
        }
        return null;
    }

    /**
     * Unlike the common filter, the upper bound is the current time rather than the end of the
     * day, and no positive tax price is required. Audited status is matched by the literal "C".
     */
    public QFilter buildLastComparePriceFilter(List<Long> materialIdList, int monthnum, IDataModel model) {
        // 判断是否是集团比价
        boolean isGroupCompare = this.isGroupCompare(model);
        QFilter filter = new QFilter("materialentry.material.id", QCP.in,materialIdList);
        filter.and("materialentry.exrate", QCP.large_than, 0);
        // 获取审核状态的比价单
        filter.and("billstatus", QCP.equals, "C");
        // 排除一次性物料
        filter.and("materialentry.material.isdisposable", QCP.equals,false);
        Date date = TimeServiceHelper.now();
        // 默认获取近24个月的经过审核的比价单
        if (monthnum > 0) {
            filter.and("billdate", QCP.less_equals, date);
            filter.and("billdate", QCP.large_equals, DateUtil.getPreviousSomeMonth(date, monthnum - 1));
        } else {
            filter.and("billdate", QCP.less_equals, date);
            filter.and("billdate", QCP.large_equals, DateUtil.getPreviousSomeMonth(date, 24));
        }
        DynamicObject purOrg = null;
        if (!isGroupCompare) {
            purOrg = (DynamicObject) model.getValue("purorg");
            if (purOrg == null) {
                // 获取有查看权限的所有采购组织
                filter.and("org", QCP.in,OrgUtil.getAllPurViewPermissionOrgs("sou_compare"));
            } else {
                filter.and("org", QCP.equals, purOrg.getPkValue());
            }
        }
        return filter;
    }
    /**
     * 获取未终止的询价单信息<P>
     *
     * @Param [monthnum, materialidlist]
     * @return kd.bos.orm.query.QFilter
     */
    private QFilter buildNoTerminatedInquiryFilter(int monthnum,  List<Long> materialIdList) {
        // 获取业务状态非终止的询价单
        QFilter filter = new QFilter("bizstatus", QCP.not_equals, "E");
        // Inquiry bills with bizstatus "E" are excluded, in the same month window as the compare
        // filters and for the same materials.
        Date date = TimeServiceHelper.now();
        // 默认获取近24个月的询价单
        if (monthnum > 0) {
            filter.and("billdate", QCP.less_equals, date);
            filter.and("billdate", QCP.large_equals, DateUtil.getPreviousSomeMonth(date, monthnum - 1));
        } else {
            filter.and("billdate", QCP.less_equals, date);
            filter.and("billdate", QCP.large_equals, DateUtil.getPreviousSomeMonth(date, 24));
        }
        filter.and("materialentry.material.id", QCP.in, materialIdList);
        return filter;
    }

    /**
     * 判断是否是集团比价<P>
     *
     * @Param [model]
     * @return boolean
     */
    private boolean isGroupCompare(IDataModel model) {
        // A missing value becomes the string "null" and counts as a non-group comparison.
        String compareRange = String.valueOf(model.getValue("comparerange"));
        return "A".equals(compareRange);
    }

}
