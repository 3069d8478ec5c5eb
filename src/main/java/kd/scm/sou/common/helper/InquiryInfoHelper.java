/*
 * Links quote entries back to the inquiry entries they came from and picks winning suppliers. On
 * the price path, it queries the valid quote entries on the same inquiry lines and turns them into
 * SubjectMatterPriceInfo keyed by quote entry id. obtainElectionSupplierIds then sums these per
 * supplier to find the lowest total, and obtainElectionQuoteEntryIdsBySupplierIds expands the
 * chosen suppliers into their quote entry ids. The relation converters group quote rows by source
 * inquiry entry and map each quote entry id to that source.
 */
package kd.scm.sou.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.soucore.entity.SubjectMatterPriceInfo;
import kd.scm.sou.common.entity.InquiryQuoteEntryRelationInfo;
import kd.scm.sou.common.entity.InquiryQuoteRelationInfo;

/**
 * 询价单与报价单的对应关系，以及按报价选择中标供应商
 */
public class InquiryInfoHelper {

    /** 按所选明细含税总额最低的供应商采纳 */
    private static final String ADOPT_SELECT_TAX_AMOUNT = "adoptselecttaxamount";
    /** 按所选明细不含税总额最低的供应商采纳 */
    private static final String ADOPT_SELECT_AMOUNT = "adoptselectamount";

    /**
     * 这些报价分录所来源的询价明细上的全部有效报价分录（已审核、分录状态 A、含税单价大于零，各供应商）
     * 转为标的价格信息，标的 id 为报价分录 id
     */
    public static List<SubjectMatterPriceInfo> convertToSubjectMatterPriceInfoByQuoBillEntry(String inquiryNo,
            Set<String> quoteEntryIds) {
        // One price info is built per row the query returns; the query itself does all the
        // filtering.
        List<SubjectMatterPriceInfo> infos = new ArrayList<>();
        for (DynamicObject row : queryQuoteEntries(inquiryNo, quoteEntryIds)) {
            infos.add(SubjectMatterPriceInfo.builder().subjectId(row.getLong("entryid"))
                    .price(row.getBigDecimal("price")).taxPrice(row.getBigDecimal("taxprice"))
                    .qty(row.getBigDecimal("qty")).build());
        }
        return infos;
    }

    /**
     * 所选报价明细中总额最低的供应商（并列时都中选）。只有对每条所选询价明细都报了价的供应商参与比较；
     * 按 adoptselecttaxamount 比较含税单价×数量之和，按 adoptselectamount 比较单价×数量之和，其他操作不选。
     */
    public static Set<Long> obtainElectionSupplierIds(String adoptOpKey, List<SubjectMatterPriceInfo> infos) {
        Set<Long> result = new HashSet<>();
        // The operation key decides which price is used; any key other than the two constants
        // returns an empty set before any query runs.
        boolean byTax = ADOPT_SELECT_TAX_AMOUNT.equals(adoptOpKey);
        if (infos == null || infos.isEmpty() || !(byTax || ADOPT_SELECT_AMOUNT.equals(adoptOpKey))) {
            return result;
        }
        Map<Long, SubjectMatterPriceInfo> infoMap = new HashMap<>();
        // Keyed by subject id, which is the quote entry id; a duplicate id keeps the last info.
        infos.forEach(info -> infoMap.put(info.getSubjectId(), info));
        // Only ids taken from infoMap are queried, so infoMap.get below finds an info for every
        // returned row.
        DynamicObjectCollection rows = QueryServiceHelper.query("sou_quote",
                "materialentry.id entryid,materialentry.srcentryid srcentryid,supplier",
                new QFilter[]{new QFilter("materialentry.id", "in", infoMap.keySet())});
        // 供应商 -> 询价明细 -> 该明细的最低金额
        Map<Long, Map<String, BigDecimal>> supplierLineAmounts = new HashMap<>();
        Set<String> lines = new HashSet<>();
        for (DynamicObject row : rows) {
            SubjectMatterPriceInfo info = infoMap.get(row.getLong("entryid"));
            BigDecimal price = byTax ? info.getTaxPrice() : info.getPrice();
            // A missing price or quantity counts as zero. E.g. a tax price of 12.5 with qty 4
            // gives 50, and a null qty gives 0.
            BigDecimal amount = (price == null ? BigDecimal.ZERO : price)
                    .multiply(info.getQty() == null ? BigDecimal.ZERO : info.getQty());
            String line = row.getString("srcentryid");
            // lines collects every inquiry entry seen among the chosen rows, and a supplier must
            // cover all of them to compete.
            lines.add(line);
            // If one supplier has two quote entries on the same line, the smaller amount is kept.
            supplierLineAmounts.computeIfAbsent(row.getLong("supplier"), k -> new HashMap<>())
                    .merge(line, amount, BigDecimal::min);
        }
        BigDecimal min = null;
        for (Map.Entry<Long, Map<String, BigDecimal>> entry : supplierLineAmounts.entrySet()) {
            // A supplier that misses any line is skipped entirely.
            if (!entry.getValue().keySet().containsAll(lines)) {
                continue;
            }
            BigDecimal total = entry.getValue().values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            // A new lower total clears the earlier winners, and the equality check then adds the
            // current supplier. E.g. totals S1 150, S2 120 and S3 120 give {S2, S3}, whatever the
            // map order.
            if (min == null || total.compareTo(min) < 0) {
                min = total;
                result.clear();
            }
            if (total.compareTo(min) == 0) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * 询价单下这些供应商的全部报价分录 id
     */
    public static Set<Long> obtainElectionQuoteEntryIdsBySupplierIds(String inquiryNo, Set<Long> supplierIds) {
        // The linked set keeps query order; a null or empty supplier set returns it empty without
        // querying.
        Set<Long> entryIds = new LinkedHashSet<>();
        if (supplierIds == null || supplierIds.isEmpty()) {
            return entryIds;
        }
        QFilter filter = new QFilter("inquiryno", "=", inquiryNo).and("supplier", "in", supplierIds);
        for (DynamicObject row : QueryServiceHelper.query("sou_quote", "materialentry.id entryid",
                new QFilter[]{filter})) {
            // A zero entry id is not added, so the set holds only non-zero entry ids.
            if (row.getLong("entryid") != 0L) {
                entryIds.add(row.getLong("entryid"));
            }
        }
        return entryIds;
    }

    /**
     * 比价数据源的报价行按来源（询价）分录 srcentryid 分组；报价行的报价分录 id 为 entryid
     */
    public static InquiryQuoteRelationInfo convertToInquiryRelationInfoFromQuote(DynamicObjectCollection quoteRows) {
        InquiryQuoteRelationInfo relationInfo = new InquiryQuoteRelationInfo();
        if (quoteRows != null) {
            for (DynamicObject row : quoteRows) {
                addQuoteEntry(relationInfo, row.getString("srcentryid"), row, row.getString("entryid"));
            }
        }
        return relationInfo;
    }

    /**
     * 比价工具的询价明细（inquiry_entry）与其下报价明细（quote_entry）的对应关系：
     * 来源分录 id 取询价明细的 srcentryid1，为空时取 inquiryentryid1；报价分录 id 为 entryid2
     */
    public static InquiryQuoteRelationInfo convertToInquiryQuoteRelationInfo(DynamicObject toolModel) {
        InquiryQuoteRelationInfo relationInfo = new InquiryQuoteRelationInfo();
        // toolModel must hold an inquiry_entry collection whose rows carry a quote_entry
        // sub-collection.
        for (DynamicObject inquiryRow : toolModel.getDynamicObjectCollection("inquiry_entry")) {
            String sourceId = inquiryRow.getString("srcentryid1");
            if (sourceId.isEmpty()) {
                sourceId = inquiryRow.getString("inquiryentryid1");
            }
            // The entry is created before any quote row is added, so an inquiry entry without
            // quotes still appears with an empty list.
            relationInfo.getInquiryQuoteEntryRelationInfoMap().computeIfAbsent(sourceId,
                    k -> new InquiryQuoteEntryRelationInfo());
            for (DynamicObject quoteRow : inquiryRow.getDynamicObjectCollection("quote_entry")) {
                addQuoteEntry(relationInfo, sourceId, quoteRow, quoteRow.getString("entryid2"));
            }
        }
        return relationInfo;
    }

    private static void addQuoteEntry(InquiryQuoteRelationInfo relationInfo, String sourceId, DynamicObject quoteRow,
            String quoteEntryId) {
        // Rows that share a source id end up in one list. For a blank quote entry id, the row is
        // still listed but the id map is not updated.
        relationInfo.getInquiryQuoteEntryRelationInfoMap().computeIfAbsent(sourceId,
                k -> new InquiryQuoteEntryRelationInfo()).getQuoteEntryList().add(quoteRow);
        if (!quoteEntryId.isEmpty()) {
            // If a quote entry id is seen twice, the last source id is kept.
            relationInfo.getQuoteEntryIdSourceIdMap().put(quoteEntryId, sourceId);
        }
    }

    private static DynamicObjectCollection queryQuoteEntries(String inquiryNo, Set<String> quoteEntryIds) {
        Set<Long> ids = new HashSet<>();
        // Null or blank ids are dropped and the rest are parsed as Long; a non-numeric id throws
        // NumberFormatException.
        for (String id : quoteEntryIds) {
            if (id != null && !id.trim().isEmpty()) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        Set<String> lines = new HashSet<>();
        // The first query finds the inquiry lines of the given quote entries; the second widens
        // the search to every supplier's quote on those lines.
        for (DynamicObject row : QueryServiceHelper.query("sou_quote", "materialentry.srcentryid srcentryid",
                new QFilter[]{new QFilter("materialentry.id", "in", ids)})) {
            lines.add(row.getString("srcentryid"));
        }
        // Keeps only this inquiry's audited bills (C), with entry status A and a tax price above
        // zero.
        QFilter filter = new QFilter("inquiryno", "=", inquiryNo).and("materialentry.srcentryid", "in", lines)
                .and("billstatus", "=", "C").and("materialentry.entrystatus", "=", "A")
                .and("materialentry.taxprice", ">", BigDecimal.ZERO);
        return QueryServiceHelper.query("sou_quote", "materialentry.id entryid,materialentry.price price,"
                + "materialentry.taxprice taxprice,materialentry.qty qty", new QFilter[]{filter});
    }
}
