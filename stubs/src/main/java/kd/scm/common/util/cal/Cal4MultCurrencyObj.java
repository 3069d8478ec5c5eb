// Stand-in for the maker's multi-currency bill calculator: the rows of a bill object recalculated as
// MultCurrencyCalImpl does for one row, and the bill's sums in its header currency (curr).
package kd.scm.common.util.cal;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class Cal4MultCurrencyObj {

    /** Recalculates the rows' amounts from qty and prices and returns {tax, amount, taxamount} in the header currency. */
    public BigDecimal[] calAndGetSum(DynamicObject bill, String entryKey, String exrateField, String quotationField) {
        int scale = MultCurrencyCalImpl.scale(bill.getDynamicObject("curr"), "amtprecision", 2);
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            MultCurrencyCalImpl.calRow(bill, row, null, exrateField, quotationField);
            BigDecimal exrate = row.getBigDecimal(exrateField);
            String quotation = row.getString(quotationField);
            tax = tax.add(MultCurrencyCalImpl.convertByExrate(row.getBigDecimal("tax"), exrate, scale, quotation));
            amount = amount.add(MultCurrencyCalImpl.convertByExrate(row.getBigDecimal("amount"), exrate, scale, quotation));
            taxAmount = taxAmount.add(MultCurrencyCalImpl.convertByExrate(row.getBigDecimal("taxamount"), exrate, scale,
                    quotation));
        }
        return new BigDecimal[] { tax, amount, taxAmount };
    }

    /** Recalculates every row from its entered price (by tax type) and sets sumtax, sumamount and sumtaxamount. */
    public void reCalBill(DynamicObject bill, String entryKey) {
        String from = MultCurrencyCalImpl.masterPrice(bill);
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            MultCurrencyCalImpl.calRow(bill, row, from, "exrate", "entryquotation");
        }
        BigDecimal[] sum = calAndGetSum(bill, entryKey, "exrate", "entryquotation");
        bill.set("sumtax", sum[0]);
        bill.set("sumamount", sum[1]);
        bill.set("sumtaxamount", sum[2]);
    }

    /** Unit prices in the header currency: excludeunittax from price, includeunittax from taxprice. */
    public static void calCost(DynamicObject bill, String entryKey) {
        int scale = MultCurrencyCalImpl.scale(bill.getDynamicObject("curr"), "priceprecision", 6);
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            BigDecimal exrate = row.getBigDecimal("exrate");
            String quotation = row.getString("entryquotation");
            row.set("excludeunittax", MultCurrencyCalImpl.convertByExrate(row.getBigDecimal("price"), exrate, scale, quotation));
            row.set("includeunittax", MultCurrencyCalImpl.convertByExrate(row.getBigDecimal("taxprice"), exrate, scale,
                    quotation));
        }
    }

    /** Amounts, tax and local amounts of every row from its qty and prices. */
    public void calByQty(DynamicObject bill, String entryKey) {
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            MultCurrencyCalImpl.calRow(bill, row, null, "exrate", "entryquotation");
        }
    }

    /** The currency (bd_currency) with its precisions, or null. */
    public DynamicObject getCurrency(long currId) {
        return currId == 0L ? null : QueryServiceHelper.queryOne("bd_currency",
                "id,number,name,sign,priceprecision,amtprecision", new QFilter[] { new QFilter("id", "=", currId) });
    }

    public BigDecimal convertByExrate(BigDecimal value, BigDecimal exrate, int scale, String quotation) {
        return MultCurrencyCalImpl.convertByExrate(value, exrate, scale, quotation);
    }
}
