// TEMP stand-in for the maker's price data of one subject (h4 writes it).
package kd.scm.soucore.entity;

import java.math.BigDecimal;

public class SubjectMatterPriceInfo {
    private Long subjectId;
    private BigDecimal price;
    private BigDecimal taxPrice;
    private BigDecimal qty;

    public static Builder builder() {
        return new Builder();
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public static class Builder {
        private final SubjectMatterPriceInfo info = new SubjectMatterPriceInfo();

        public Builder subjectId(Long subjectId) {
            info.subjectId = subjectId;
            return this;
        }

        public Builder price(BigDecimal price) {
            info.price = price;
            return this;
        }

        public Builder taxPrice(BigDecimal taxPrice) {
            info.taxPrice = taxPrice;
            return this;
        }

        public Builder qty(BigDecimal qty) {
            info.qty = qty;
            return this;
        }

        public SubjectMatterPriceInfo build() {
            return info;
        }
    }
}
