/*
 * Tests the ladder price sub-entries of the inquiry form. The seed saves an inquiry with taxtype
 * "1", ladder pricing on, a currency with price precision 2, and two material rows. Each row has
 * tax rate 13, the seeded unit and two ladders: 0 to 100 at tax price 113.5, and 100 to 200 with
 * no price. Tests set values on the open form and read the ladders back from the model's own rows.
 * The batch test drives a modal dialog whose submitted ladders are copied into every selected
 * line.
 */
package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.InquirySeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouInquiryLadderPriceEditPluginTest {
    /**
     * The unit of both lines; the batch dialog compares lines against it and passes its id on.
     */
    private DynamicObject unit;
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void seed() {
        Store.reset();
        unit = saved("bd_measureunit");
        DynamicObject bill = inquiry("A", "A", "taxtype", "1", "openladder", "1",
                "curr", saved("bd_currency", "priceprecision", 2));
        for (int i = 0; i < 2; i++) {
            DynamicObject row = row(bill, "materialentry", "taxrate", 13, "unit", unit);
            row(row, "laddersubentry", "ladderqtyfrom", 0, "ladderqtyto", 100, "laddertaxprice", new BigDecimal("113.5"));
            row(row, "laddersubentry", "ladderqtyfrom", 100, "ladderqtyto", 200);
        }
        view = bill("sou_inquiry", save(bill).getPkValue());
        model = view.getModel();
    }

    private DynamicObjectCollection ladders(int row) {
        // Reads ladders from the model's entity rather than from the seeded bill, so each value
        // reflects the latest change handlers.
        return model.getEntryEntity("materialentry").get(row).getDynamicObjectCollection("laddersubentry");
    }

    @Test
    void ladderPricesFollowTheTaxRateAndAskWhenALargerQuantityCostsMore() {
        // At 13% tax, a tax price of 226 gives a net price of 226 / 1.13 = 200.
        model.setValue("laddertaxprice", 226, 0);
        assertEquals("200", num(ladders(0).get(0).get("ladderprice")));
        // Pricing the larger-quantity ladder at 300, above 226, raises a confirmation; after
        // Cancel, row 0 holds one ladder.
        model.setValue("laddertaxprice", 300, 1);
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(1, ladders(0).size());

        // Only row 1 is recomputed at 10%: 113.5 / 1.10 = 103.1818, rounded to 103.18 by the
        // currency's precision of 2. Row 0 keeps 200.
        model.setValue("taxrate", 10, 1);
        assertEquals("103.18", num(ladders(1).get(0).get("ladderprice")));
        assertEquals("200", num(ladders(0).get(0).get("ladderprice")));
    }

    @Test
    void ladderRangesChainAndLaddersFollowTheLineAndHeader() {
        // Lowering ladder 0's upper bound to 50 moves the next ladder's lower bound to 50 as well.
        model.setValue("ladderqtyto", 50, 0);
        assertEquals("50", num(ladders(0).get(1).get("ladderqtyfrom")));
        // A new ladder starts at the last upper bound (200), runs to 9999999999999 and takes the
        // line's unit.
        model.createNewEntryRow("laddersubentry");
        DynamicObject added = ladders(0).get(2);
        assertEquals(Arrays.asList("200", "9999999999999", unit.getLong("id")),
                Arrays.asList(num(added.get("ladderqtyfrom")), num(added.get("ladderqtyto")), id(added.get("ladderunit"))));

        long box = saved("bd_measureunit").getLong("id");
        // A new line unit is copied into its ladders. A new material clears them, and turning
        // openladder off clears the other row's ladders too.
        model.setValue("unit", box, 0);
        assertEquals(box, id(ladders(0).get(0).get("ladderunit")));
        model.setValue("material", saved("bd_material").getLong("id"), 0);
        assertEquals(0, ladders(0).size());
        model.setValue("openladder", "0");
        assertEquals(0, ladders(1).size());
    }

    @Test
    void batchLadderPricesGoFromTheDialogIntoEachSelectedLine() {
        EntryGrid grid = view.getControl("materialentry");
        view.invokeOperation("batchladder");
        // With row 1 on a different unit, batchladder on both rows is refused with a tip. Together
        // with the tip from the call with no selection, that makes two.
        model.setValue("unit", saved("bd_measureunit").getLong("id"), 1);
        grid.select(0, 1);
        assertNull(run(view, "batchladder"));
        assertEquals(2, view.getMessages("tip").size());

        model.setValue("unit", unit.getLong("id"), 1);
        model.setValue("taxrate", 10, 1);
        grid.select(0, 1);
        // Once the units match, the modal dialog opens and receives the shared unit's id as a
        // string.
        FormShowParameter param = run(view, "batchladder");
        assertEquals("sou_inquiryladder_price", param.getFormId());
        assertEquals(ShowType.Modal, param.getOpenStyle().getShowType());
        assertEquals(unit.getString("id"), param.getCustomParam("unitId"));

        FormView dialog = view.getLastShownForm();
        IDataModel ladders = dialog.getModel();
        ladders.createNewEntryRow("laddersubentry");
        // Submitting a blank ladder adds a tip and returns nothing to the parent view.
        dialog.invokeOperation("submit");
        assertEquals(1, dialog.getMessages("tip").size());
        assertNull(view.getReturnData());
        // The two submitted ladders are 0 to 10 at 113 and 10 upward at 110. Each selected line
        // recomputes them at its own rate: 113 / 1.13 = 100 for row 0, and 110 / 1.10 = 100 for
        // row 1's second ladder, which starts at 10.
        ladders.setValue("ladderqtyto", 10, 0);
        ladders.setValue("laddertaxprice", 113, 0);
        ladders.setValue("laddertaxprice", 110, ladders.createNewEntryRow("laddersubentry"));
        dialog.invokeOperation("submit");
        dialog.close();
        assertEquals(Arrays.asList("100", "100", "10"), Arrays.asList(num(ladders(0).get(0).get("ladderprice")),
                num(ladders(1).get(1).get("ladderprice")), num(ladders(1).get(1).get("ladderqtyfrom"))));
    }
}
