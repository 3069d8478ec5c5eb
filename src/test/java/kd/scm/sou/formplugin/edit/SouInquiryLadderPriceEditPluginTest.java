package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.Seed.bill;
import static kd.scm.sou.formplugin.Seed.inquiry;
import static kd.scm.sou.formplugin.Seed.save;
import static kd.scm.sou.formplugin.Seed.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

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
            DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
            row.set("taxrate", 13);
            row.set("unit", unit);
            ladder(row, 0, 100, 113.5);
            ladder(row, 100, 200, 0);
        }
        save(bill);
        view = bill("sou_inquiry", bill.getPkValue());
        model = view.getModel();
    }

    private static void ladder(DynamicObject row, int from, int to, double taxPrice) {
        DynamicObject ladder = row.getDynamicObjectCollection("laddersubentry").addNew();
        ladder.set("ladderqtyfrom", from);
        ladder.set("ladderqtyto", to);
        ladder.set("laddertaxprice", BigDecimal.valueOf(taxPrice));
    }

    private DynamicObjectCollection ladders(int row) {
        return model.getEntryEntity("materialentry").get(row).getDynamicObjectCollection("laddersubentry");
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void ladderPricesFollowTheTaxRateAndAskWhenALargerQuantityCostsMore() {
        model.setValue("laddertaxprice", 226, 0);
        assertAmount("200", ladders(0).get(0).get("ladderprice"));

        model.setValue("laddertaxprice", 300, 1);
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(1, ladders(0).size());

        model.setValue("taxrate", 10, 1);
        assertAmount("103.18", ladders(1).get(0).get("ladderprice"));
        assertAmount("200", ladders(0).get(0).get("ladderprice"));
    }

    @Test
    void ladderRangesChainAndLaddersFollowTheLineAndHeader() {
        model.setValue("ladderqtyto", 50, 0);
        assertAmount("50", ladders(0).get(1).get("ladderqtyfrom"));
        model.createNewEntryRow("laddersubentry");
        DynamicObject added = ladders(0).get(2);
        assertAmount("200", added.get("ladderqtyfrom"));
        assertAmount("9999999999999", added.get("ladderqtyto"));
        assertEquals(unit.getPkValue(), added.getDynamicObject("ladderunit").getPkValue());

        DynamicObject box = saved("bd_measureunit");
        model.setValue("unit", box.getLong("id"), 0);
        assertEquals(box.getPkValue(), ladders(0).get(0).getDynamicObject("ladderunit").getPkValue());
        model.setValue("material", saved("bd_material").getLong("id"), 0);
        assertEquals(0, ladders(0).size());
        model.setValue("openladder", "0");
        assertEquals(0, ladders(1).size());
    }

    @Test
    void batchLadderPricesGoFromTheDialogIntoEachSelectedLine() {
        EntryGrid grid = view.getControl("materialentry");
        view.invokeOperation("batchladder");
        model.setValue("unit", saved("bd_measureunit").getLong("id"), 1);
        grid.select(0, 1);
        view.invokeOperation("batchladder");
        assertNull(view.getLastShownForm());
        assertEquals(2, view.getMessages("tip").size());

        model.setValue("unit", unit.getLong("id"), 1);
        model.setValue("taxrate", 10, 1);
        grid.select(0, 1);
        view.invokeOperation("batchladder");
        FormView dialog = view.getLastShownForm();
        FormShowParameter param = dialog.getFormShowParameter();
        assertEquals("sou_inquiryladder_price", param.getFormId());
        assertEquals(ShowType.Modal, param.getOpenStyle().getShowType());
        assertEquals(unit.getString("id"), param.getCustomParam("unitId"));

        IDataModel ladders = dialog.getModel();
        ladders.setValue("ladderqtyto", 10, ladders.createNewEntryRow("laddersubentry"));
        ladders.setValue("laddertaxprice", 113, 0);
        ladders.setValue("laddertaxprice", 110, ladders.createNewEntryRow("laddersubentry"));
        dialog.invokeOperation("submit");
        dialog.close();

        assertEquals(2, ladders(0).size());
        assertAmount("100", ladders(0).get(0).get("ladderprice"));
        assertAmount("100", ladders(1).get(1).get("ladderprice"));
        assertAmount("10", ladders(1).get(1).get("ladderqtyfrom"));
    }
}
