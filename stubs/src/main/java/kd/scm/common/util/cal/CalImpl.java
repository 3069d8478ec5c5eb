// Stand-in for the maker's default entry calculator: price, tax price, amounts and tax of the current row
// from qty, price or tax price and tax rate (%), then the header sums.
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class CalImpl implements ICal {

    @Override
    public void proChanged(IDataModel model, String entryKey, String propertyName) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        DynamicObject line = model.getEntryRowEntity(entryKey, row);
        if (line == null) {
            return;
        }
        BigDecimal rate = BigDecimal.ONE.add(line.getBigDecimal("taxrate").divide(new BigDecimal(100), 10, RoundingMode.HALF_UP));
        switch (propertyName) {
            case "price":
                line.set("taxprice", line.getBigDecimal("price").multiply(rate).setScale(6, RoundingMode.HALF_UP));
                break;
            case "taxprice":
            case "taxrate":
            case "taxrateid":
                line.set("price", line.getBigDecimal("taxprice").divide(rate, 6, RoundingMode.HALF_UP));
                break;
            case "qty":
                break;
            default:
                return;
        }
        BigDecimal qty = line.getBigDecimal("qty");
        line.set("amount", line.getBigDecimal("price").multiply(qty).setScale(2, RoundingMode.HALF_UP));
        line.set("taxamount", line.getBigDecimal("taxprice").multiply(qty).setScale(2, RoundingMode.HALF_UP));
        line.set("tax", line.getBigDecimal("taxamount").subtract(line.getBigDecimal("amount")));
        calSum(model, entryKey);
    }

    @Override
    public void calSumQty(IDataModel model, String entryKey) {
        calSum(model, entryKey);
    }

    static void calSum(IDataModel model, String entryKey) {
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        for (DynamicObject line : model.getEntryEntity(entryKey)) {
            qty = qty.add(line.getBigDecimal("qty"));
            amount = amount.add(line.getBigDecimal("amount"));
            taxAmount = taxAmount.add(line.getBigDecimal("taxamount"));
        }
        DynamicObject bill = model.getDataEntity();
        bill.set("sumqty", qty);
        bill.set("sumamount", amount);
        bill.set("sumtaxamount", taxAmount);
        bill.set("sumtax", taxAmount.subtract(amount));
    }
}
