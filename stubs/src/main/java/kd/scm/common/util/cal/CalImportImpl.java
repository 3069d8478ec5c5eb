// Stand-in for the maker's calculator of imported rows: the current row of the entry recalculated in the header
// currency's precisions after a qty, price or tax-price change, the header sums once at the end.
package kd.scm.common.util.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class CalImportImpl {

    public void calByEntryQtyChange(IDataModel model, String entryKey) {
        calCurrentRow(model, entryKey, null);
    }

    public void calByEntryPriceChange(IDataModel model, String entryKey) {
        calCurrentRow(model, entryKey, "price");
    }

    public void calByEntryTaxPriceChange(IDataModel model, String entryKey) {
        calCurrentRow(model, entryKey, "taxprice");
    }

    /** Header sumqty, sumamount, sumtaxamount and sumtax over the entry. */
    public void calSumAtLast(IDataModel model, String entryKey) {
        CalImpl.calSum(model, entryKey);
    }

    private static void calCurrentRow(IDataModel model, String entryKey, String from) {
        DynamicObject row = model.getEntryRowEntity(entryKey, model.getEntryCurrentRowIndex(entryKey));
        if (row != null) {
            MultCurrencyCalImpl.calRow(model.getDataEntity(), row, from, null, null);
        }
    }
}
