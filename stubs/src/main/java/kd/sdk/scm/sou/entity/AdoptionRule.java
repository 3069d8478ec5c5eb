// Stand-in for the maker's SDK adoption rule of the compare tool: which quote rows of an inquiry line are adopted.
package kd.sdk.scm.sou.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Adopt types: the adopt operation keys "adopttaxprice", "adoptprice", "adopttaxamount", "adoptamount" (the lowest
 * settlement tax price, price, tax amount or amount of the line, ties all adopted, zero meaning not quoted) and
 * "supplier" (the manually elected quote entries). The tool's quote rows (quote_entry) are matched to their source
 * quote rows through entryid2.
 */
public class AdoptionRule {
    public static final String TAXPRICE = "adopttaxprice";
    public static final String PRICE = "adoptprice";
    public static final String TAXAMOUNT = "adopttaxamount";
    public static final String AMOUNT = "adoptamount";
    public static final String SUPPLIER = "supplier";

    private Set<Long> electionQuoteEntryIds = new HashSet<>();
    private DynamicObjectCollection quoteRows = new DynamicObjectCollection();
    private Map<String, DynamicObject> quoteInfoMap;
    private final List<String> compareInfos = new ArrayList<>();
    private final Set<Integer> adoptSet = new LinkedHashSet<>();

    /** The adopt type of an adopt operation key (the key itself) or of an inquiry's adoptrule code "1" to "4". */
    public String getRule(String adoptOpKeyOrRuleCode) {
        if (adoptOpKeyOrRuleCode == null) {
            return null;
        }
        switch (adoptOpKeyOrRuleCode) {
            case "1":
                return TAXPRICE;
            case "2":
                return PRICE;
            case "3":
                return TAXAMOUNT;
            case "4":
                return AMOUNT;
            default:
                return adoptOpKeyOrRuleCode;
        }
    }

    /** The quote rows' order for an adopt type: its compared value ascending, then audit date. */
    public String[] getOrderByRule(String adoptType) {
        String field = compareField(adoptType);
        return field == null ? new String[] { "auditdate asc" } : new String[] { field + " asc", "auditdate asc" };
    }

    public void setElectionQuoteEntryIds(Set<Long> electionQuoteEntryIds) {
        this.electionQuoteEntryIds = electionQuoteEntryIds;
    }

    /** Binds the tool's quote rows of one inquiry line and their source rows (by entry id); clears the rule. */
    public void initRule(DynamicObjectCollection quoteRows, Map<String, DynamicObject> quoteInfoMap) {
        this.quoteRows = quoteRows;
        this.quoteInfoMap = quoteInfoMap;
        compareInfos.clear();
        adoptSet.clear();
    }

    /** Adds an adopt type to compare by; several narrow down in the order added. */
    public void addCompareInfo(String adoptType, Object extra) {
        compareInfos.add(adoptType);
    }

    /** Works out the adopted rows among the rows bound so far. */
    public void adopt() {
        adoptSet.clear();
        List<Integer> candidates = new ArrayList<>();
        for (int i = 1; i <= quoteRows.size(); i++) {
            candidates.add(i);
        }
        boolean compared = false;
        for (String adoptType : compareInfos) {
            if (SUPPLIER.equals(adoptType)) {
                candidates.removeIf(i -> !electionQuoteEntryIds.contains(quoteRows.get(i - 1).getLong("entryid2")));
                compared = true;
                continue;
            }
            String field = compareField(adoptType);
            if (field == null) {
                continue;
            }
            BigDecimal min = null;
            List<Integer> lowest = new ArrayList<>();
            for (Integer i : candidates) {
                DynamicObject source = quoteInfoMap.get(quoteRows.get(i - 1).getString("entryid2"));
                BigDecimal value = source == null ? BigDecimal.ZERO : source.getBigDecimal(field);
                if (value.signum() <= 0) {
                    continue;
                }
                int c = min == null ? -1 : value.compareTo(min);
                if (c < 0) {
                    min = value;
                    lowest.clear();
                }
                if (c <= 0) {
                    lowest.add(i);
                }
            }
            candidates = lowest;
            compared = true;
        }
        if (compared) {
            adoptSet.addAll(candidates);
        }
    }

    /** The 1-based positions of the adopted rows. */
    public Collection<Integer> getAdoptSet() {
        return adoptSet;
    }

    private static String compareField(String adoptType) {
        if (TAXPRICE.equals(adoptType)) {
            return "settletaxprice";
        } else if (PRICE.equals(adoptType)) {
            return "settleprice";
        } else if (TAXAMOUNT.equals(adoptType)) {
            return "settletaxamount";
        } else if (AMOUNT.equals(adoptType)) {
            return "settleamount";
        }
        return null;
    }
}
