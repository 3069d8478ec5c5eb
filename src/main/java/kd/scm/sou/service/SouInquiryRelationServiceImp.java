/*
 * Both relation methods query a target bill for entry rows that carry an inquiry entry id and
 * group those rows through relation. The source entry map reads srcentryid from quote entries.
 * Every method only queries, and nothing is saved.
 */
package kd.scm.sou.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.soucore.entity.SouEntryPairInfo;

/**
 * 按报价分录、比价分录上记录的询价单 id 与询价分录 id（inquiryid / inquiryentryid）取分录关系
 */
public class SouInquiryRelationServiceImp implements ISouInquiryRelationService {

    @Override
    public Map<Long, List<SouEntryPairInfo>> getInquiryAndQuoteRelation(Set<Long> quoteBillIds, Set<Long> quoteEntryIds) {
        // Both conditions must hold, so an entry is returned only when its bill id and its entry
        // id are both in the given sets.
        QFilter filter = new QFilter("id", "in", quoteBillIds).and("materialentry.id", "in", quoteEntryIds);
        return relation("sou_quote", filter);
    }

    @Override
    public Map<Long, List<SouEntryPairInfo>> getCompareInquiryRelation(Set<Long> inquiryBillIds, Set<Long> inquiryEntryIds) {
        // Compare entries are found by the inquiry ids stored on them, not by compare ids.
        QFilter filter = new QFilter("materialentry.inquiryid", "in", inquiryBillIds)
                .and("materialentry.inquiryentryid", "in", inquiryEntryIds);
        return relation("sou_compare", filter);
    }

    @Override
    public Map<Long, String> getQuoteEntryIdSourceEntryIdMap(Set<Long> quoteEntryIds) {
        Map<Long, String> result = new HashMap<>(quoteEntryIds.size());
        for (DynamicObject row : QueryServiceHelper.query("sou_quote", "materialentry.id entryid,materialentry.srcentryid srcentryid",
                new QFilter[]{new QFilter("materialentry.id", "in", quoteEntryIds)})) {
            // If an entry id appears more than once, the last row's value is kept.
            result.put(row.getLong("entryid"), row.getString("srcentryid"));
        }
        return result;
    }

    /**
     * 目标单（报价单或比价单）中满足条件的分录，按其来源询价分录 id 分组
     */
    private Map<Long, List<SouEntryPairInfo>> relation(String entityId, QFilter filter) {
        Map<Long, List<SouEntryPairInfo>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entityId, "id,materialentry.id entryid,materialentry.inquiryid inquiryid,materialentry.inquiryentryid inquiryentryid",
                new QFilter[]{filter, new QFilter("materialentry.inquiryentryid", "!=", 0L)})) {
            // Several target entries from one inquiry entry end up in the same list.
            result.computeIfAbsent(row.getLong("inquiryentryid"), k -> new ArrayList<>())
                    .add(new SouEntryPairInfo(row.getLong("inquiryid"), row.getLong("inquiryentryid"), row.getLong("id"), row.getLong("entryid")));
        }
        return result;
    }
}
