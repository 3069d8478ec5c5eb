/*
 * Holds the quote entries matched to one inquiry entry, as a mutable list that callers fill and
 * read directly.
 */
package kd.scm.sou.common.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一条询价分录对应的报价分录
 */
public class InquiryQuoteEntryRelationInfo {

    private final List<DynamicObject> quoteEntryList = new ArrayList<>();

    public List<DynamicObject> getQuoteEntryList() {
        return quoteEntryList;
    }
}
