// Stand-in for the maker's highest and lowest quote of one material line of a bid bill.
package kd.scm.soucore.entity;

import java.math.BigDecimal;

public class BidMatterPriceInfo {
    private BigDecimal highestQuotePrice;
    private BigDecimal highestQuoteTaxPrice;
    private BigDecimal lowestQuotePrice;
    private BigDecimal lowestQuoteTaxPrice;

    public BidMatterPriceInfo(SubjectMatterPriceInfo highest, SubjectMatterPriceInfo lowest) {
        this.highestQuotePrice = highest.getPrice();
        this.highestQuoteTaxPrice = highest.getTaxPrice();
        this.lowestQuotePrice = lowest.getPrice();
        this.lowestQuoteTaxPrice = lowest.getTaxPrice();
    }

    public BigDecimal getHighestQuotePrice() {
        return highestQuotePrice;
    }

    public BigDecimal getHighestQuoteTaxPrice() {
        return highestQuoteTaxPrice;
    }

    public BigDecimal getLowestQuotePrice() {
        return lowestQuotePrice;
    }

    public BigDecimal getLowestQuoteTaxPrice() {
        return lowestQuoteTaxPrice;
    }
}
