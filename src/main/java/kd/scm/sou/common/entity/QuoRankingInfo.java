/*
 * Mutable ranking row for one supplier's quote in the bid hall. The supplier id is fixed when the
 * object is built and every other quote figure is set afterwards. The natural ordering sorts rows
 * by quote amount, so the cheapest quote comes first.
 */
package kd.scm.sou.common.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 竞价大厅供应商报价排名信息
 */
public class QuoRankingInfo implements Comparable<QuoRankingInfo> {

    private final Long supplierId;
    private BigDecimal quoteAmount;
    private Date quoteDate;
    private BigDecimal reduceamt;
    private BigDecimal price;
    private BigDecimal taxPrice;
    private BigDecimal taxRate;
    private Long materialId;
    private Long curr;

    public QuoRankingInfo(Long supplierId) {
        this.supplierId = supplierId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public BigDecimal getQuoteAmount() {
        return quoteAmount;
    }

    public void setQuoteAmount(BigDecimal quoteAmount) {
        this.quoteAmount = quoteAmount;
    }

    public Date getQuoteDate() {
        return quoteDate;
    }

    public void setQuoteDate(Date quoteDate) {
        this.quoteDate = quoteDate;
    }

    public BigDecimal getReduceamt() {
        return reduceamt;
    }

    public void setReduceamt(BigDecimal reduceamt) {
        this.reduceamt = reduceamt;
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

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getCurr() {
        return curr;
    }

    public void setCurr(Long curr) {
        this.curr = curr;
    }

    /**
     * 按报价金额升序；金额相同时返回 0，保留原有（报价时间）顺序。无金额的排在最后。
     */
    @Override
    public int compareTo(QuoRankingInfo other) {
        // Null handling: a row without an amount counts as greater than one with an amount, and
        // two rows without amounts are equal; e.g. amounts 100, null, 80 sort to 80, 100, null.
        if (quoteAmount == null || other.quoteAmount == null) {
            return quoteAmount == null ? (other.quoteAmount == null ? 0 : 1) : -1;
        }
        // BigDecimal.compareTo ignores scale, so 100.0 and 100.00 tie and a stable sort keeps
        // their input order.
        return quoteAmount.compareTo(other.quoteAmount);
    }
}
