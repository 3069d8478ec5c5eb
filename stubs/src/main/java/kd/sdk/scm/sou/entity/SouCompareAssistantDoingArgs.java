// Stand-in for the maker's SDK args of the compare tool's data-source extension point.
package kd.sdk.scm.sou.entity;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * What the data source reads: the quote entity, its conditions (ORMUtil.map2QFilter form), order and fields, the
 * inquiry's fields and filter; the supplier rows are the quote rows grouped by supplier and its name (the name is
 * selected as supplierName) with their tax-inclusive settlement amount summed, cheapest first. Each quote row also
 * carries its entry id (entryid), audit date, the settlement currency's precisions and its material's name and
 * one-off flag.
 */
public class SouCompareAssistantDoingArgs {
    private final String entityName;
    private final Map<String, Map<String, Object>> params;
    private final String orderBys;
    private final Map<String, Character> blackList;
    private final Set<String> selects;
    private final Set<String> inquirySelects = new LinkedHashSet<>();
    private QFilter inquiryFilter;
    private String[] quoteOrderBy;
    private Map<String, Object> result;

    public SouCompareAssistantDoingArgs(String entityName, Map<String, Map<String, Object>> params, String orderBys,
            Map<String, Character> blackList, Set<String> selects) {
        this.entityName = entityName;
        this.params = params;
        this.orderBys = orderBys;
        this.blackList = blackList;
        this.selects = selects;
        selects.add("supplier.name supplierName");
        selects.add("materialentry.id entryid");
        selects.add("auditdate");
        selects.add("curr.priceprecision settlepriceprecision");
        selects.add("curr.amtprecision settleamtprecision");
        selects.add("materialentry.material.name materialname");
        selects.add("materialentry.material.isdisposable isdisposable");
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Map<String, Object>> getParams() {
        return params;
    }

    public String getOrderBys() {
        return orderBys;
    }

    /** Fields not to read. */
    public Map<String, Character> getBlackList() {
        return blackList;
    }

    public Set<String> getSelects() {
        return selects;
    }

    public Set<String> getInquirySelects() {
        return inquirySelects;
    }

    public QFilter getInquiryFilter() {
        return inquiryFilter;
    }

    public void setInquiryFilter(QFilter inquiryFilter) {
        this.inquiryFilter = inquiryFilter;
    }

    public String[] getQuoteOrderBy() {
        return quoteOrderBy;
    }

    public void setQuoteOrderBy(String[] quoteOrderBy) {
        this.quoteOrderBy = quoteOrderBy;
    }

    public String[] getSupGroupBy() {
        return new String[] { "supplier", "supplierName" };
    }

    public String getSupSumProperty() {
        return "settletaxamount";
    }

    public String[] getSupOrderBy() {
        return new String[] { "settletaxamount asc" };
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }
}
