package kd.scm.sou.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.soucore.entity.SouEntryPairInfo;

/**
 * 询价单、报价单、比价单之间的分录关系
 */
public interface ISouInquiryRelationService {

    /**
     * 报价单分录来源的询价单分录：询价分录 id -> 源自它的报价单/报价分录
     */
    Map<Long, List<SouEntryPairInfo>> getInquiryAndQuoteRelation(Set<Long> quoteBillIds, Set<Long> quoteEntryIds);

    /**
     * 询价单分录下游的比价单分录：询价分录 id -> 比价单/比价分录
     */
    Map<Long, List<SouEntryPairInfo>> getCompareInquiryRelation(Set<Long> inquiryBillIds, Set<Long> inquiryEntryIds);

    /**
     * 报价分录 id -> 报价分录的来源分录 id
     */
    Map<Long, String> getQuoteEntryIdSourceEntryIdMap(Set<Long> quoteEntryIds);
}
