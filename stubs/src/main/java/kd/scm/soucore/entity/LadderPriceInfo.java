// Stand-in for the maker's ladder-price row: one quantity range with its prices, a JSON bean.
package kd.scm.soucore.entity;

import java.math.BigDecimal;

public class LadderPriceInfo {
    private BigDecimal qtyFrom;
    private BigDecimal qtyTo;
    private BigDecimal price;
    private BigDecimal taxPrice;
    private Long unitId;
    private Long currId;
    private String remark;

    public BigDecimal getQtyFrom() {
        return qtyFrom;
    }

    public void setQtyFrom(BigDecimal qtyFrom) {
        this.qtyFrom = qtyFrom;
    }

    public BigDecimal getQtyTo() {
        return qtyTo;
    }

    public void setQtyTo(BigDecimal qtyTo) {
        this.qtyTo = qtyTo;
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

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public Long getCurrId() {
        return currId;
    }

    public void setCurrId(Long currId) {
        this.currId = currId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
