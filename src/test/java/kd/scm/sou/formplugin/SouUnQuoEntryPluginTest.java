/*
 * Checks the dialog that lists the bid-bill lines a supplier left unquoted. It opens with a bid
 * bill id and a list of entry ids. It copies each listed line's name, prices and amounts, plus the
 * header tax type, into its own grid.
 */
package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillFormUtil;

class SouUnQuoEntryPluginTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void theDialogListsTheBidLinesTheSupplierDidNotQuote() {
        DynamicObject bid = BusinessDataServiceHelper.newDynamicObject("sou_bidbill");
        bid.set("taxtype", "1");
        // Two lines, priced 12.50 and 8. Price fields take the number as is and amount fields take
        // three times it, so the first line's amounts are 37.50.
        for (String price : new String[]{"12.50", "8"}) {
            DynamicObject row = bid.getDynamicObjectCollection("materialentry").addNew();
            row.set("materialnametext", "M" + price);
            for (String field : new String[]{"taxprice", "price", "taxamount", "amount"}) {
                row.set(field, new BigDecimal(price).multiply(new BigDecimal(field.endsWith("amount") ? "3" : "1")));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bid});
        Map<String, Object> params = new HashMap<>();
        // Only the first line's id is passed, so the dialog shows one row, M12.50, and leaves out
        // the 8 line.
        params.put("entryids", Arrays.asList(bid.getDynamicObjectCollection("materialentry").get(0).getLong("id")));
        params.put("bidbillid", bid.getPkValue());

        FormView view = FormHost.open(BillFormUtil.assembleShowDynamicFormParam("sou_unquoentry", params, null, ShowType.Modal));

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("M12.50", rows.get(0).getString("materialnametext"));
        assertEquals("1", rows.get(0).getString("taxtype"));
        // BigDecimal keeps scale: 12.50 × 3 has scale 2 and prints as 37.50, and 12.50 stays
        // 12.50.
        assertEquals("12.50 12.50 37.50 37.50", rows.get(0).getBigDecimal("taxprice") + " " + rows.get(0).getBigDecimal("price")
                + " " + rows.get(0).getBigDecimal("taxamount") + " " + rows.get(0).getBigDecimal("amount"));
    }
}
