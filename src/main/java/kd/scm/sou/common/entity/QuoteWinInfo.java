/*
 * Immutable result of one award group: the winning supplier, its tax-inclusive total and its
 * tax-inclusive unit price, set only through the constructor.
 */
package kd.scm.sou.common.entity;

import java.math.BigDecimal;

/**
 * 定标分组的中标报价：中标供应商、中标含税金额、中标含税单价
 */
public class QuoteWinInfo {

    private final Long supplierId;
    private final BigDecimal taxAmount;
    private final BigDecimal winTaxPrice;

    public QuoteWinInfo(Long supplierId, BigDecimal taxAmount, BigDecimal winTaxPrice) {
        this.supplierId = supplierId;
        this.taxAmount = taxAmount;
        this.winTaxPrice = winTaxPrice;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public BigDecimal getWinTaxPrice() {
        return winTaxPrice;
    }
}
