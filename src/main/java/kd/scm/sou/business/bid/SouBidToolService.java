/*
 * Reads a bid bill's material rows and supplier quotes, condenses them into one latest quote per
 * supplier plus price statistics, pulls recent won bids and purchase orders for price comparison,
 * and builds and saves an award bill from the tool's result. The query methods share newestQuotes,
 * which reads quotes newest first and keeps only the first row seen per key, so everything
 * downstream sees one latest quote per supplier (per material row in row mode). Statistics flow
 * through groupPrices, quotePrice and statistics, which pick the tax-exclusive or tax-inclusive
 * price by the bill's tax type. createBidBill fills the header and bill number, then hands over to
 * setBidInfoAndOpenForm, which rebuilds the award rows and runs the save operation.
 */
package kd.scm.sou.business.bid;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.OrgUtil;

/**
 * 定标助手（sou_bidtool）的数据服务：竞价单物料与报价、报价统计、历史中标与采购订单价格、生成定标单（sou_bidaward）。
 * 报价取自竞价单的报价分录（quoentry），同一供应商对同一物料行多次报价时只取最新一次。
 */
public class SouBidToolService {

    private static final String BIDBILL = "sou_bidbill";

    private static final String BIDAWARD = "sou_bidaward";

    /**
     * 全单报价
     */
    private static final String QUOTEMODE_ALL = "1";

    /**
     * 不含税计价的计税类型，按不含税单价比较报价
     */
    private static final String TAXTYPE_EXTAX = "2";

    /**
     * 比较范围：本人有权组织
     */
    private static final String SCOPE_PERMISSION_ORG = "1";

    /**
     * 价格、金额缺省精度
     */
    private static final int DEFAULT_SCALE = 6;

    /**
     * 竞价单的物料分录，每个分录一行
     */
    public DynamicObjectCollection getBidEntryData(long bidBillId) {
        // Header fields such as taxtype, quotemode, totalquote and curr are selected next to entry
        // fields, so every material row carries the bill's header values.
        String selects = "materialentry.id,materialentry.material material,materialentry.materialnametext materialnametext,"
                + "materialentry.materialdesc materialdesc,materialentry.unit unit,materialentry.basicunit basicunit,"
                + "materialentry.qty qty,taxtype,materialentry.price price,materialentry.taxprice taxprice,"
                + "materialentry.taxamount taxamount,materialentry.amount amount,materialentry.entryreqorg entryreqorg,"
                + "materialentry.entryrcvorg entryrcvorg,quotemode,quotationtrend,totalquote,curr";
        // Sorting by entry seq returns the rows in the bill's own row order.
        return QueryServiceHelper.query(BIDBILL, selects, new QFilter[]{new QFilter("id", "=", bidBillId)}, "materialentry.seq asc");
    }

    /**
     * 竞价单的全部报价（按报价时间先后），带竞价单编号、名称、日期、币别
     */
    public DynamicObjectCollection getQuoEntryData(long bidBillId) {
        // One row per quote entry, with the bill header repeated on each; rows with supplier 0 are
        // not filtered here, which is why getQuoSupplierData checks for them.
        return QueryServiceHelper.query(BIDBILL, "quoentry.quotesupplier quotesupplier,quoentry.quotedate quotedate,billno,name,billdate,curr",
                new QFilter[]{new QFilter("id", "=", bidBillId)}, "quoentry.quotedate asc");
    }

    /**
     * 各物料分录（键为分录 id）按供应商最新报价统计的最新报价、最低价、最高价、平均价及有效报价供应商数
     */
    public Map<String, Map<String, BigDecimal>> getBidQuoEntryData(Set<Long> bidEntryIds) {
        // The aliases must stay as they are: quotePrice reads taxtype, quoteprice and
        // quotetaxprice, and groupPrices groups by materialrowid.
        String selects = "taxtype,quoentry.materialrowid materialrowid,quoentry.quotesupplier quotesupplier,"
                + "quoentry.quoteprice quoteprice,quoentry.quotetaxprice quotetaxprice";
        Map<String, Map<String, BigDecimal>> result = new HashMap<>(bidEntryIds.size());
        // newestQuotes leaves one row per row/supplier pair, newest first, and groupPrices keeps
        // that order, so each list holds one price per quoting supplier. Entries without any quote
        // get no key in the result.
        for (Map.Entry<String, List<BigDecimal>> entry : groupPrices(newestQuotes(selects, entryFilter(bidEntryIds), true)).entrySet()) {
            Map<String, BigDecimal> statistics = statistics(entry.getValue());
            // 报价按时间倒序，第一个即最新报价
            statistics.put("newquoprice", entry.getValue().get(0));
            // Because repeated quotes were dropped, the list size is the number of distinct
            // suppliers; e.g. A quoting 10 then 9 and B quoting 11 gives [9, 11] in date order, 2
            // suppliers, min 9, max 11, average 10.000000.
            statistics.put("effectsuppliers", BigDecimal.valueOf(entry.getValue().size()));
            result.put(entry.getKey(), statistics);
        }
        return result;
    }

    /**
     * 各物料（键为物料 id）最近 months 个月竞价报价的最低价、平均价
     */
    public Map<String, Map<String, BigDecimal>> getMinQuoPriceData(Set<Long> materialIds, int months) {
        // Matches quotes on any bid bill by quoted material and quote date; every quote row in the
        // window counts, including repeated quotes from the same supplier.
        QFilter filter = new QFilter("quoentry.quotematerial", "in", materialIds);
        // monthsAgo counts back from the server time, so months = 0 keeps only quotes dated from
        // now on.
        filter.and("quoentry.quotedate", ">=", monthsAgo(months));
        Map<String, List<BigDecimal>> prices = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(BIDBILL, "taxtype,quoentry.quotematerial quotematerial,"
                + "quoentry.quoteprice quoteprice,quoentry.quotetaxprice quotetaxprice", new QFilter[]{filter})) {
            // Keyed by the material id as a string; the insertion order follows the query's row
            // order.
            prices.computeIfAbsent(row.getString("quotematerial"), k -> new ArrayList<>()).add(quotePrice(row));
        }
        Map<String, Map<String, BigDecimal>> result = new HashMap<>(prices.size());
        prices.forEach((materialId, materialPrices) -> result.put(materialId, statistics(materialPrices)));
        return result;
    }

    /**
     * 实际报过价的供应商 id（按首次报价先后）
     */
    public Set<Long> getQuoSupplierData(long bidBillId) {
        // A LinkedHashSet keeps the first occurrence, and since getQuoEntryData sorts by quote
        // date ascending, the set is ordered by each supplier's first quote.
        Set<Long> supplierIds = new LinkedHashSet<>();
        for (DynamicObject row : getQuoEntryData(bidBillId)) {
            // Rows whose supplier id is 0 are skipped.
            if (row.getLong("quotesupplier") != 0L) {
                supplierIds.add(row.getLong("quotesupplier"));
            }
        }
        return supplierIds;
    }

    /**
     * 各物料分录（键为分录 id）下各供应商的最新报价，含按分录数量计算的含税/不含税报价金额
     */
    public Map<String, List<DynamicObject>> getQuoByEntryData(Set<Long> bidEntryIds) {
        // passtaxamount and passtuntaxamount are selected as copies of the two prices so the rows
        // have those properties; both are overwritten below with quantity times price.
        String selects = "quoentry.materialrowid materialrowid,quoentry.quotesupplier quotesupplier,quoentry.quotematerial quotematerial,"
                + "quoentry.quotematerialnametext quotematerialnametext,quoentry.quotetaxprice quotetaxprice,quoentry.quoteprice quoteprice,"
                + "quoentry.quotedate quodate,quoentry.quotaxrate quotaxrate,quoentry.quotetaxprice passtaxamount,"
                + "quoentry.quoteprice passtuntaxamount,quoentry.ipaddress ipaddress";
        // Quantities are keyed by the entry id as a string so they can be matched to the quote's
        // materialrowid read with getString.
        Map<String, BigDecimal> qtys = new HashMap<>(bidEntryIds.size());
        for (DynamicObject row : QueryServiceHelper.query(BIDBILL, "materialentry.id entryid,materialentry.qty qty",
                new QFilter[]{new QFilter("materialentry.id", "in", bidEntryIds)})) {
            qtys.put(row.getString("entryid"), row.getBigDecimal("qty"));
        }
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>();
        for (DynamicObject row : newestQuotes(selects, entryFilter(bidEntryIds), true)) {
            // A quote whose row is not among the loaded entries gets quantity 0, so both of its
            // amounts become 0.
            BigDecimal qty = qtys.getOrDefault(row.getString("materialrowid"), BigDecimal.ZERO);
            // Not rounded; e.g. quantity 100 and tax price 11.3 give 1130.0.
            row.set("passtaxamount", qty.multiply(row.getBigDecimal("quotetaxprice")));
            row.set("passtuntaxamount", qty.multiply(row.getBigDecimal("quoteprice")));
            // Rows are grouped per material row in the order newestQuotes returns them, so each
            // list runs newest first.
            result.computeIfAbsent(row.getString("materialrowid"), k -> new ArrayList<>()).add(row);
        }
        return result;
    }

    /**
     * 全单报价：各供应商的最新报价（金额、时间、IP）
     */
    public List<DynamicObject> getAllBidEntryData(Long bidBillId) {
        // Whole-bill quotes carry an amount for the entire bill rather than per-row prices.
        String selects = "quoentry.quotesupplier quotesupplier,quoentry.quoteamount quoteamount,quoentry.quotedate quotedate,"
                + "quoentry.ipaddress ipaddress";
        // byEntry = false keys duplicates by supplier alone, so each supplier contributes exactly
        // one row: its latest whole-bill quote.
        return newestQuotes(selects, new QFilter("id", "=", bidBillId), false);
    }

    /**
     * 物料最近 months 个月已定标竞价单的中标记录，最多 queryNum 条，日期新的在前
     */
    public DynamicObjectCollection getBidBillData(long materialId, int months, String compareScope, int queryNum) {
        String selects = "materialentry.material material,materialentry.winsupplier winsupplier,billno,billdate,materialentry.unit unit,"
                + "materialentry.qty qty,curr,materialentry.winprice winprice,materialentry.wintaxprice wintaxprice,"
                + "materialentry.taxrateid taxrateid,materialentry.taxrate taxrate,materialentry.winamount winamount";
        // historyFilter limits to the material, a bill date within the window and, for the
        // permission scope, the user's purchase organisations.
        QFilter filter = historyFilter(BIDBILL, "materialentry.material", materialId, months, compareScope);
        // Only bills whose bid status is confirmed or executed count as history.
        filter.and("bidstatus", "in", new String[]{BidStatusEnum.CONFIRMED.getVal(), BidStatusEnum.EXECUTED.getVal()});
        // Entry rows without a winning supplier are left out, so every record has a winner.
        filter.and("materialentry.winsupplier", "!=", 0L);
        // queryNum caps the row count after sorting by bill date descending, so the most recent
        // records are kept.
        return QueryServiceHelper.query(BIDBILL, selects, new QFilter[]{filter}, "billdate desc", queryNum);
    }

    /**
     * 竞价单已生成的定标单（新的在前）
     */
    public DynamicObjectCollection getBidBillData(long bidBillId) {
        // Awards are found through sourcebillid and ordered by id descending.
        return QueryServiceHelper.query(BIDAWARD, "id,billno,billstatus",
                new QFilter[]{new QFilter("sourcebillid", "=", bidBillId)}, "id desc");
    }

    /**
     * 物料最近 months 个月已审核采购订单的价格记录，最多 queryNum 条，日期新的在前
     */
    public DynamicObjectCollection getPurOrderData(long materialId, int months, String compareScope, int queryNum) {
        String selects = "billentry.material material,supplier,billno,billdate,billentry.unit unit,billentry.qty qty,curr,"
                + "billentry.price price,billentry.taxprice taxprice,billentry.taxrateid taxrateid,billentry.taxrate taxrate,"
                + "billentry.taxamount taxamount";
        // Uses the same material, date and scope rules as the won-bid history, but on the purchase
        // order entity and its entry field.
        QFilter filter = historyFilter("pur_order", "billentry.material", materialId, months, compareScope);
        // Only orders in status C are taken.
        filter.and("billstatus", "=", "C");
        return QueryServiceHelper.query("pur_order", selects, new QFilter[]{filter}, "billdate desc", queryNum);
    }

    /**
     * 按定标助手的定标结果新建并保存竞价单的定标单，返回保存成功的主键
     */
    public List<Object> createBidBill(Object bidBillId, DynamicObject toolData) {
        // The id may arrive as any object and is converted via its text to Long; a non-numeric
        // value throws NumberFormatException.
        DynamicObject bidBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(bidBillId)), BIDBILL);
        DynamicObject award = BusinessDataServiceHelper.newDynamicObject(BIDAWARD);
        award.set("sourcebillid", bidBill.getLong("id"));
        award.set("org", bidBill.get("org"));
        // A newly created award always starts in status A.
        award.set("billstatus", "A");
        // The organisation is set before numbering because the coding rule receives the award
        // object and the bid bill's organisation id.
        award.set("billno", CodeRuleServiceHelper.getNumber(BIDAWARD, award, String.valueOf(bidBill.getLong("org_id"))));
        // The award is saved inside setBidInfoAndOpenForm, not here.
        return setBidInfoAndOpenForm(award, toolData, bidBillId);
    }

    /**
     * 用定标助手的定标结果覆盖定标单的中标信息并保存，返回保存成功的主键。
     * 按行报价：每个中标（A）的供应商报价行一行，数量、金额取定标助手；
     * 全单报价：每个中标供应商、每个物料一行，数量按中标比例分配，单价按其全单报价金额与基准金额的比例折算基准单价。
     */
    public List<Object> setBidInfoAndOpenForm(DynamicObject award, DynamicObject toolData, Object bidBillId) {
        // Setting the source id again lets this method also be called with an existing award.
        award.set("sourcebillid", Long.valueOf(String.valueOf(bidBillId)));
        award.set("billdate", TimeServiceHelper.now());
        award.set("curr", toolData.get("cur"));
        DynamicObjectCollection awardRows = award.getDynamicObjectCollection("quoentry");
        // Old award rows are discarded so running the tool again replaces the award rows instead
        // of appending to them.
        awardRows.clear();
        DynamicObjectCollection materialRows = toolData.getDynamicObjectCollection("entryentity");
        // allquotemode "1" selects the whole-bill path; any other value, including null, uses the
        // per-row path.
        if (QUOTEMODE_ALL.equals(toolData.getString("allquotemode"))) {
            addAllQuoteRows(awardRows, materialRows, toolData);
        } else {
            for (DynamicObject materialRow : materialRows) {
                for (DynamicObject quoRow : materialRow.getDynamicObjectCollection("subentryentity")) {
                    // Only quotes whose result is A become award rows; all other results are
                    // skipped.
                    if (!"A".equals(quoRow.getString("bidresult"))) {
                        continue;
                    }
                    DynamicObject awardRow = newAwardRow(awardRows, materialRow, quoRow.get("supplier"), quoRow.getBigDecimal("bidqty"));
                    awardRow.set("price", quoRow.getBigDecimal("quoprice"));
                    awardRow.set("taxprice", quoRow.getBigDecimal("quotaxprice"));
                    awardRow.set("taxrate", quoRow.getBigDecimal("rate"));
                    awardRow.set("amount", quoRow.getBigDecimal("bidamount"));
                    awardRow.set("taxamount", quoRow.getBigDecimal("bidtaxamount"));
                    awardRow.set("remark", quoRow.getString("bidcomment"));
                }
            }
        }
        // Runs the platform save operation rather than a plain save, and returns only the primary
        // keys of the records that were saved successfully.
        return OperationServiceHelper.executeOperate("save", BIDAWARD, new DynamicObject[]{award}, OperateOption.create())
                .getSuccessPkIds();
    }

    /**
     * Base totals are each sum of base price × quantity over all material rows. Each winning
     * supplier's ratio is its whole-bill amount divided by the base total, and each row's price is
     * the base price × that ratio. Example: base tax prices 10 and 20, quantity 5 each, give a
     * base of 150; a supplier amount of 135 gives ratio 0.9 and tax prices 9 and 18; with
     * allbidrate 60 each row's quantity is 3, so its tax amounts are 27 and 54.
     */
    private void addAllQuoteRows(DynamicObjectCollection awardRows, DynamicObjectCollection materialRows, DynamicObject toolData) {
        DynamicObject cur = toolData.getDynamicObject("cur");
        // If the tool has no currency, prices and amounts are rounded to 6 decimals; otherwise the
        // currency's price and amount precisions are used.
        int priceScale = cur == null ? DEFAULT_SCALE : cur.getInt("priceprecision");
        int amountScale = cur == null ? DEFAULT_SCALE : cur.getInt("amtprecision");
        BigDecimal baseTaxAmount = BigDecimal.ZERO;
        BigDecimal baseAmount = BigDecimal.ZERO;
        for (DynamicObject materialRow : materialRows) {
            baseTaxAmount = baseTaxAmount.add(materialRow.getBigDecimal("basequotaxprice").multiply(materialRow.getBigDecimal("qty")));
            baseAmount = baseAmount.add(materialRow.getBigDecimal("basequoprice").multiply(materialRow.getBigDecimal("qty")));
        }
        for (DynamicObject supplierRow : toolData.getDynamicObjectCollection("entryentity_all")) {
            if (!"A".equals(supplierRow.getString("allquoresult"))) {
                continue;
            }
            BigDecimal taxRatio = ratio(supplierRow.getBigDecimal("allquotaxamount"), baseTaxAmount);
            BigDecimal ratio = ratio(supplierRow.getBigDecimal("allquoamount"), baseAmount);
            BigDecimal rate = supplierRow.getBigDecimal("allbidrate");
            for (DynamicObject materialRow : materialRows) {
                // allbidrate is a percentage of each row's quantity; dividing by 100 always
                // terminates, so exact division cannot throw.
                BigDecimal qty = materialRow.getBigDecimal("qty").multiply(rate).divide(BigDecimal.valueOf(100));
                BigDecimal taxPrice = materialRow.getBigDecimal("basequotaxprice").multiply(taxRatio).setScale(priceScale, RoundingMode.HALF_UP);
                BigDecimal price = materialRow.getBigDecimal("basequoprice").multiply(ratio).setScale(priceScale, RoundingMode.HALF_UP);
                DynamicObject awardRow = newAwardRow(awardRows, materialRow, supplierRow.get("allsupplier"), qty);
                awardRow.set("price", price);
                awardRow.set("taxprice", taxPrice);
                // Amounts are computed from the already rounded prices, so one supplier's rows
                // need not add up exactly to its whole-bill amount.
                awardRow.set("amount", qty.multiply(price).setScale(amountScale, RoundingMode.HALF_UP));
                awardRow.set("taxamount", qty.multiply(taxPrice).setScale(amountScale, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * Copies material, name, units and srcentryid (the link back to the tool's material row) onto
     * a new award row; callers fill prices, amounts and tax.
     */
    private DynamicObject newAwardRow(DynamicObjectCollection awardRows, DynamicObject materialRow, Object supplier, BigDecimal qty) {
        DynamicObject awardRow = awardRows.addNew();
        awardRow.set("supplier", supplier);
        awardRow.set("material", materialRow.get("material"));
        awardRow.set("materialnametext", materialRow.getString("materialnametext"));
        awardRow.set("unit", materialRow.get("unit"));
        awardRow.set("basicunit", materialRow.get("basicunit"));
        awardRow.set("qty", qty);
        awardRow.set("srcentryid", materialRow.getLong("srcentryid"));
        return awardRow;
    }

    private static BigDecimal ratio(BigDecimal amount, BigDecimal baseAmount) {
        // A zero base gives ratio 0, so prices and amounts become 0 instead of failing on
        // division; otherwise the ratio is kept to 10 decimals, HALF_UP.
        return baseAmount.signum() == 0 ? BigDecimal.ZERO : amount.divide(baseAmount, 10, RoundingMode.HALF_UP);
    }

    /**
     * 竞价单报价（按报价时间倒序），同一供应商（按物料行时为同一物料行、同一供应商）只保留最新一次
     */
    private List<DynamicObject> newestQuotes(String selects, QFilter filter, boolean byEntry) {
        // The extra filter drops quotes without a supplier. Because rows arrive by quote date
        // descending, the first row seen for a key is the latest quote; rows with equal dates keep
        // the order the query returns them in.
        List<DynamicObject> quotes = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(BIDBILL, selects, new QFilter[]{filter, new QFilter("quoentry.quotesupplier", "!=", 0L)},
                "quoentry.quotedate desc")) {
            // In row mode the key joins row and supplier, e.g. "1001#55", so one supplier can keep
            // a quote on each row; otherwise the key is the supplier alone.
            String key = byEntry ? row.getString("materialrowid") + "#" + row.getLong("quotesupplier") : row.getString("quotesupplier");
            if (seen.add(key)) {
                quotes.add(row);
            }
        }
        return quotes;
    }

    private static QFilter entryFilter(Set<Long> bidEntryIds) {
        // Ids are compared as strings in the filter because materialrowid is read and matched as
        // text throughout this class.
        Set<String> rowIds = new HashSet<>(bidEntryIds.size());
        bidEntryIds.forEach(id -> rowIds.add(String.valueOf(id)));
        return new QFilter("quoentry.materialrowid", "in", rowIds);
    }

    /**
     * 报价单价按物料行分组：不含税计价取不含税单价，否则取含税单价
     */
    private static Map<String, List<BigDecimal>> groupPrices(List<DynamicObject> quotes) {
        Map<String, List<BigDecimal>> prices = new LinkedHashMap<>();
        for (DynamicObject quote : quotes) {
            prices.computeIfAbsent(quote.getString("materialrowid"), k -> new ArrayList<>()).add(quotePrice(quote));
        }
        return prices;
    }

    private static BigDecimal quotePrice(DynamicObject quote) {
        // Any tax type other than "2", including null, compares the tax-inclusive price.
        return TAXTYPE_EXTAX.equals(quote.getString("taxtype")) ? quote.getBigDecimal("quoteprice") : quote.getBigDecimal("quotetaxprice");
    }

    /**
     * Expects a non-empty list, because get(0) seeds min and max; every caller builds its lists by
     * adding at least one element. The average is rounded to 6 decimals HALF_UP, e.g. [9, 11]
     * gives 10.000000, while min and max keep their own scale.
     */
    private static Map<String, BigDecimal> statistics(List<BigDecimal> prices) {
        BigDecimal min = prices.get(0);
        BigDecimal max = prices.get(0);
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal price : prices) {
            min = min.min(price);
            max = max.max(price);
            sum = sum.add(price);
        }
        Map<String, BigDecimal> statistics = new HashMap<>(8);
        statistics.put("minquoprice", min);
        statistics.put("maxquoprice", max);
        statistics.put("averagequoprice", sum.divide(BigDecimal.valueOf(prices.size()), DEFAULT_SCALE, RoundingMode.HALF_UP));
        return statistics;
    }

    /**
     * 历史记录条件：物料、日期不早于 months 个月前；比较范围为“本人有权组织”时限定组织
     */
    private static QFilter historyFilter(String entityId, String materialField, long materialId, int months, String compareScope) {
        QFilter filter = new QFilter(materialField, "=", materialId);
        // History is dated by the bill date, unlike getMinQuoPriceData, which uses the quote date.
        filter.and("billdate", ">=", monthsAgo(months));
        // Any other scope value leaves the organisation unrestricted.
        if (SCOPE_PERMISSION_ORG.equals(compareScope)) {
            filter.and("org", "in", OrgUtil.getAllPurPermssionOrgs(entityId));
        }
        return filter;
    }

    private static Date monthsAgo(int months) {
        // Calendar.add on months clamps the day of month, so 31 March minus one month gives the
        // last day of February.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeServiceHelper.now());
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTime();
    }
}
