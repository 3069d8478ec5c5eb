// Stand-in for the maker's price and amount formulas; rates are percents (13 = 13%).
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CalculateUtils {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** rate / 100, with null as zero. */
    private static BigDecimal percent(BigDecimal rate) {
        return rate == null ? BigDecimal.ZERO : rate.divide(HUNDRED, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** Tax price of a price whose tax comes on top: price x (1 + rate/100). */
    public static BigDecimal calTaxPrice(BigDecimal price, BigDecimal taxRate, int scale) {
        return nz(price).multiply(BigDecimal.ONE.add(percent(taxRate))).setScale(scale, RoundingMode.HALF_UP);
    }

    /** Unit tax price of a tax amount over a quantity with a discount percent: taxAmount / (qty x (1 - discount/100)). */
    public static BigDecimal calTaxPrice(BigDecimal taxAmount, BigDecimal qty, BigDecimal discountRate, int scale) {
        BigDecimal base = nz(qty).multiply(BigDecimal.ONE.subtract(percent(discountRate)));
        return base.signum() == 0 ? BigDecimal.ZERO.setScale(scale) : nz(taxAmount).divide(base, scale, RoundingMode.HALF_UP);
    }

    /** Price of a tax price whose tax comes on top: taxPrice / (1 + rate/100). */
    public static BigDecimal calPrice(BigDecimal taxPrice, BigDecimal taxRate, int scale) {
        return nz(taxPrice).divide(BigDecimal.ONE.add(percent(taxRate)), scale, RoundingMode.HALF_UP);
    }

    /** Price when the tax is inside the price: taxPrice x (1 - rate/100). */
    public static BigDecimal calPriceIsPriceInTax(BigDecimal taxRate, BigDecimal taxPrice, int scale) {
        return nz(taxPrice).multiply(BigDecimal.ONE.subtract(percent(taxRate))).setScale(scale, RoundingMode.HALF_UP);
    }

    /** Tax price when the tax is inside the price: price / (1 - rate/100). */
    public static BigDecimal calTaxPriceInTax(BigDecimal price, BigDecimal taxRate, int scale) {
        BigDecimal base = BigDecimal.ONE.subtract(percent(taxRate));
        return base.signum() == 0 ? BigDecimal.ZERO.setScale(scale) : nz(price).divide(base, scale, RoundingMode.HALF_UP);
    }

    /** qty x price. */
    public static BigDecimal calAmount(BigDecimal qty, BigDecimal price, int scale) {
        return nz(qty).multiply(nz(price)).setScale(scale, RoundingMode.HALF_UP);
    }

    /** Tax on top of an amount: amount x rate/100. */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal taxRate, int scale) {
        return nz(amount).multiply(percent(taxRate)).setScale(scale, RoundingMode.HALF_UP);
    }

    /** amount + tax. */
    public static BigDecimal calTaxAmount(BigDecimal amount, BigDecimal tax, int scale) {
        return nz(amount).add(nz(tax)).setScale(scale, RoundingMode.HALF_UP);
    }

    /** qty x tax price less the discount percent. */
    public static BigDecimal calTaxAmountByDiscountPercent(BigDecimal qty, BigDecimal taxPrice, BigDecimal discount, int scale) {
        return calAmountByDiscountPercent(qty, taxPrice, discount, scale);
    }

    /** qty x price less the discount percent. */
    public static BigDecimal calAmountByDiscountPercent(BigDecimal qty, BigDecimal price, BigDecimal discountRate, int scale) {
        return nz(qty).multiply(nz(price)).multiply(BigDecimal.ONE.subtract(percent(discountRate)))
                .setScale(scale, RoundingMode.HALF_UP);
    }

    /** Tax part of a tax-inclusive amount whose tax came on top: taxAmount x rate / (100 + rate). */
    public static BigDecimal calTaxWhenPriceExludeTax(BigDecimal taxAmount, BigDecimal taxRate, int scale) {
        BigDecimal rate = percent(taxRate);
        return nz(taxAmount).multiply(rate).divide(BigDecimal.ONE.add(rate), scale, RoundingMode.HALF_UP);
    }

    /** Amount without tax from the tax amount and its tax: taxAmount - tax. */
    public static BigDecimal calAmountInTax(BigDecimal taxAmount, BigDecimal tax, int scale) {
        return nz(taxAmount).subtract(nz(tax)).setScale(scale, RoundingMode.HALF_UP);
    }
}
