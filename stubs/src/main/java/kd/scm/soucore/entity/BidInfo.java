// Stand-in for the maker's bid computation: the highest and lowest quote of each material line of a bid bill.
package kd.scm.soucore.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BidInfo {
    private final List<SubjectMatterPriceInfo> infos;
    /** "1": quotes compete on their total amount; otherwise on the unit price. */
    private final String quoteMode;
    /** "2": the unit price compared is the price without tax; otherwise the price with tax. */
    private final String taxType;
    private final Map<Long, BidMatterPriceInfo> bidMatterPriceInfos = new HashMap<>();

    private BidInfo(List<SubjectMatterPriceInfo> infos, String quoteMode, String taxType) {
        this.infos = infos;
        this.quoteMode = quoteMode;
        this.taxType = taxType;
    }

    /** The quotation trend (free, rising, falling) does not change which quotes are highest and lowest. */
    public static BidInfo build(List<SubjectMatterPriceInfo> infos, String quoteMode, String quotationTrend,
            String taxType) {
        return new BidInfo(infos, quoteMode, taxType);
    }

    /** Groups the quotes by their line and keeps the prices of the highest and of the lowest quote of each. */
    public void dealBidInfo() {
        bidMatterPriceInfos.clear();
        Map<Long, SubjectMatterPriceInfo[]> extremes = new HashMap<>();
        for (SubjectMatterPriceInfo info : infos) {
            if (info.getSubjectId() == null) {
                continue;
            }
            SubjectMatterPriceInfo[] pair = extremes.computeIfAbsent(info.getSubjectId(),
                    k -> new SubjectMatterPriceInfo[] { info, info });
            if (value(info).compareTo(value(pair[0])) > 0) {
                pair[0] = info;
            }
            if (value(info).compareTo(value(pair[1])) < 0) {
                pair[1] = info;
            }
        }
        extremes.forEach((id, pair) -> bidMatterPriceInfos.put(id, new BidMatterPriceInfo(pair[0], pair[1])));
    }

    private BigDecimal value(SubjectMatterPriceInfo info) {
        BigDecimal v = "1".equals(quoteMode) ? info.getAmount()
                : "2".equals(taxType) ? info.getPrice() : info.getTaxPrice();
        return v == null ? BigDecimal.ZERO : v;
    }

    /** Keyed by the material row id; a line nobody quoted has no value. */
    public Map<Long, BidMatterPriceInfo> getBidMatterPriceInfos() {
        return bidMatterPriceInfos;
    }
}
