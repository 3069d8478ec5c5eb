// Stand-in for the maker's multi-currency row calculator: prices, amounts and tax of an entry row in its quote
// currency (row quotecurr, else header curr), and the row's local amounts in the header currency through its rate.
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class MultCurrencyCalImpl {
    private boolean needChange = true;

    public boolean isNeedChange() {
        return needChange;
    }

    public void needChange(boolean needChange) {
        this.needChange = needChange;
    }

    /** Recalculates the current row of the entry after a change of the property; other properties do nothing. */
    public void proChanged(IDataModel model, String entryKey, String propertyName) {
        DynamicObject row = model.getEntryRowEntity(entryKey, model.getEntryCurrentRowIndex(entryKey));
        if (row == null) {
            return;
        }
        DynamicObject bill = model.getDataEntity();
        String from;
        switch (propertyName) {
            case "price":
            case "taxprice":
                from = propertyName;
                break;
            case "amount":
            case "taxamount":
                from = "amount".equals(propertyName) ? "price" : "taxprice";
                BigDecimal qty = row.getBigDecimal("qty");
                if (qty.signum() != 0) {
                    row.set(from, row.getBigDecimal(propertyName).divide(qty,
                            scale(currency(bill, row), "priceprecision", 6), RoundingMode.HALF_UP));
                }
                break;
            case "taxrateid":
                DynamicObject taxRate = row.getDynamicObject("taxrateid");
                row.set("taxrate", taxRate == null ? BigDecimal.ZERO : taxRate.getBigDecimal("taxrate"));
                from = masterPrice(bill);
                break;
            case "taxrate":
            case "tax":
            case "dctrate":
            case "dctamount":
                from = masterPrice(bill);
                break;
            case "qty":
            case "exrate":
            case "entryquotation":
            case "quotecurr":
                from = null;
                break;
            default:
                return;
        }
        calRow(bill, row, from, "exrate", "entryquotation");
    }

    /** The price entered by the user: price for tax type "2", else the tax price. */
    static String masterPrice(DynamicObject bill) {
        return "2".equals(bill.getString("taxtype")) ? "price" : "taxprice";
    }

    /**
     * Recalculates a row: the other price from the one named by from (none when null), amount = price x qty,
     * taxamount = taxprice x qty, tax = taxamount - amount; with an exrate field, the local amounts localamount,
     * localtax and localtaxamount in the header currency.
     */
    static void calRow(DynamicObject bill, DynamicObject row, String from, String exrateField, String quotationField) {
        DynamicObject curr = currency(bill, row);
        int priceScale = scale(curr, "priceprecision", 6);
        int amtScale = scale(curr, "amtprecision", 2);
        BigDecimal rate = row.getBigDecimal("taxrate");
        boolean taxInPrice = "3".equals(bill.getString("taxtype"));
        if ("price".equals(from)) {
            BigDecimal price = row.getBigDecimal("price");
            row.set("taxprice", taxInPrice ? CalculateUtils.calTaxPriceInTax(price, rate, priceScale)
                    : CalculateUtils.calTaxPrice(price, rate, priceScale));
        } else if ("taxprice".equals(from)) {
            BigDecimal taxPrice = row.getBigDecimal("taxprice");
            row.set("price", taxInPrice ? CalculateUtils.calPriceIsPriceInTax(rate, taxPrice, priceScale)
                    : CalculateUtils.calPrice(taxPrice, rate, priceScale));
        }
        BigDecimal qty = row.getBigDecimal("qty");
        BigDecimal amount = CalculateUtils.calAmount(qty, row.getBigDecimal("price"), amtScale);
        BigDecimal taxAmount = CalculateUtils.calAmount(qty, row.getBigDecimal("taxprice"), amtScale);
        row.set("amount", amount);
        row.set("taxamount", taxAmount);
        row.set("tax", taxAmount.subtract(amount));
        if (exrateField != null) {
            int localScale = scale(bill.getDynamicObject("curr"), "amtprecision", amtScale);
            BigDecimal exrate = row.getBigDecimal(exrateField);
            String quotation = row.getString(quotationField);
            row.set("localamount", convertByExrate(amount, exrate, localScale, quotation));
            row.set("localtaxamount", convertByExrate(taxAmount, exrate, localScale, quotation));
            row.set("localtax", convertByExrate(taxAmount.subtract(amount), exrate, localScale, quotation));
        }
    }

    /** The currency of a row's prices: its quotecurr, else the header curr. */
    static DynamicObject currency(DynamicObject bill, DynamicObject row) {
        DynamicObject curr = row.getDynamicObject("quotecurr");
        return curr != null ? curr : bill.getDynamicObject("curr");
    }

    /** A currency's precision field, or the default when there is no currency or it lacks the field. */
    static int scale(DynamicObject curr, String field, int def) {
        return curr == null || curr.get(field) == null ? def : curr.getInt(field);
    }

    /**
     * Converts a value of the quote currency to the settlement currency: quotation "1" (indirect) divides by the
     * rate, any other multiplies. A missing or zero rate leaves the value as it is; a null value stays null.
     */
    public static BigDecimal convertByExrate(BigDecimal value, BigDecimal exrate, int scale, String quotation) {
        if (value == null) {
            return null;
        }
        if (exrate == null || exrate.signum() == 0) {
            return value.setScale(scale, RoundingMode.HALF_UP);
        }
        return "1".equals(quotation) ? value.divide(exrate, scale, RoundingMode.HALF_UP)
                : value.multiply(exrate).setScale(scale, RoundingMode.HALF_UP);
    }

    /** Amount without tax of a row, from the fields propMap names for qty, taxrate, taxprice and price. */
    public static BigDecimal calAmount(DynamicObject row, String taxType, Map<String, String> propMap, int scale) {
        return amounts(row, taxType, propMap, scale)[0];
    }

    /** Amount with tax of a row, likewise. */
    public static BigDecimal calTaxAmount(DynamicObject row, String taxType, Map<String, String> propMap, int scale) {
        return amounts(row, taxType, propMap, scale)[1];
    }

    /**
     * {amount, taxamount} by tax type: "2" from qty x price with the tax on top; "3" from qty x taxprice with the
     * tax inside it; otherwise from qty x taxprice with the tax on top taken out.
     */
    private static BigDecimal[] amounts(DynamicObject row, String taxType, Map<String, String> propMap, int scale) {
        BigDecimal qty = row.getBigDecimal(propMap.get("qty"));
        BigDecimal rate = row.getBigDecimal(propMap.get("taxrate"));
        if ("2".equals(taxType)) {
            BigDecimal amount = CalculateUtils.calAmount(qty, row.getBigDecimal(propMap.get("price")), scale);
            return new BigDecimal[] { amount,
                    CalculateUtils.calTaxAmount(amount, CalculateUtils.calTax(amount, rate, scale), scale) };
        }
        BigDecimal taxAmount = CalculateUtils.calAmount(qty, row.getBigDecimal(propMap.get("taxprice")), scale);
        BigDecimal tax = "3".equals(taxType) ? CalculateUtils.calTax(taxAmount, rate, scale)
                : CalculateUtils.calTaxWhenPriceExludeTax(taxAmount, rate, scale);
        return new BigDecimal[] { CalculateUtils.calAmountInTax(taxAmount, tax, scale), taxAmount };
    }
}
