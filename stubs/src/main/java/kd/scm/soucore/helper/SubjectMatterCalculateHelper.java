// Stand-in for the maker's price calculation: one of price and tax price from the other by tax type and rate.
package kd.scm.soucore.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scm.soucore.entity.SubjectMatterPriceInfo;

public class SubjectMatterCalculateHelper {

    /**
     * Tax type "2" (tax outside the price, price entered): tax price = price x (1 + rate%). Type "3" (tax inside
     * the price): price = tax price x (1 - rate%). Any other type (tax outside the price, tax price entered):
     * price = tax price / (1 + rate%). Both prices are rounded to the price scale and written back.
     */
    public static void calculatePrice(SubjectMatterPriceInfo info) {
        int scale = info.getPriceScale();
        BigDecimal rate = info.getTaxRate() == null ? BigDecimal.ZERO : info.getTaxRate().movePointLeft(2);
        if ("2".equals(info.getTaxType())) {
            BigDecimal price = nz(info.getPrice()).setScale(scale, RoundingMode.HALF_UP);
            info.setPrice(price);
            info.setTaxPrice(price.multiply(BigDecimal.ONE.add(rate)).setScale(scale, RoundingMode.HALF_UP));
        } else {
            BigDecimal taxPrice = nz(info.getTaxPrice()).setScale(scale, RoundingMode.HALF_UP);
            info.setTaxPrice(taxPrice);
            info.setPrice("3".equals(info.getTaxType())
                    ? taxPrice.multiply(BigDecimal.ONE.subtract(rate)).setScale(scale, RoundingMode.HALF_UP)
                    : taxPrice.divide(BigDecimal.ONE.add(rate), scale, RoundingMode.HALF_UP));
        }
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
