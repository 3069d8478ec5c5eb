/*
 * Links inquiry entries and quote entries in both directions with two insertion-ordered maps keyed
 * by entry id strings. The maps are returned as they are, so callers fill and read them directly
 * and must update both to keep the directions consistent.
 */
package kd.scm.sou.common.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 询价与报价的对应关系
 */
public class InquiryQuoteRelationInfo {

    /** 来源（询价）分录 id -> 对应的报价分录 */
    private final Map<String, InquiryQuoteEntryRelationInfo> inquiryQuoteEntryRelationInfoMap = new LinkedHashMap<>();
    /** 报价分录 id -> 来源（询价）分录 id */
    private final Map<String, String> quoteEntryIdSourceIdMap = new LinkedHashMap<>();

    public Map<String, InquiryQuoteEntryRelationInfo> getInquiryQuoteEntryRelationInfoMap() {
        return inquiryQuoteEntryRelationInfoMap;
    }

    public Map<String, String> getQuoteEntryIdSourceIdMap() {
        return quoteEntryIdSourceIdMap;
    }
}
