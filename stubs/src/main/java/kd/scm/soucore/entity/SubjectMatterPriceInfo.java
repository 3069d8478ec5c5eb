// Stand-in for the maker's price data of one subject (a material line): prices, tax type and rate (%), precision.
package kd.scm.soucore.entity;

import java.math.BigDecimal;

public class SubjectMatterPriceInfo {
    /** The line the prices belong to (a material row id). */
    private Long subjectId;
    private BigDecimal price;
    private BigDecimal taxPrice;
    private String taxType;
    private BigDecimal taxRate;
    private BigDecimal qty;
    private BigDecimal amount;
    /** Decimals of the prices; 6 unless given. */
    private int priceScale = 6;

    public static Builder builder() {
        return new Builder();
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public String getTaxType() {
        return taxType;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public int getPriceScale() {
        return priceScale;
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

        public Builder taxType(String taxType) {
            info.taxType = taxType;
            return this;
        }

        public Builder taxRate(BigDecimal taxRate) {
            info.taxRate = taxRate;
            return this;
        }

        public Builder qty(BigDecimal qty) {
            info.qty = qty;
            return this;
        }

        public Builder amount(BigDecimal amount) {
            info.amount = amount;
            return this;
        }

        public Builder priceScale(int priceScale) {
            info.priceScale = priceScale;
            return this;
        }

        public SubjectMatterPriceInfo build() {
            return info;
        }
    }
}
