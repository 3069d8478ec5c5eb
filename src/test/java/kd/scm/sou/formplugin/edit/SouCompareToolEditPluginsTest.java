/*
 * Tests the compare tool's edit plugins. CompareToolFixture seeds an inquiry with two quotes,
 * compared stores earlier compare bills on the same material, and f.open shows the tool. history
 * selects the first inquiry line and fires the recent-price callback before the grids are read.
 * The tests check which row actions each grid hides, what dialog each action opens and with which
 * parameters, and how requests for a new quote round are checked.
 */
package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.CompareToolFixture.obj;
import static kd.scm.sou.formplugin.CompareToolFixture.save;
import static kd.scm.sou.formplugin.CompareToolFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.scm.sou.formplugin.CompareToolFixture;
import kd.scm.soucore.entity.LadderPriceInfo;

class SouCompareToolEditPluginsTest {
    private CompareToolFixture f;
    private DynamicObject lineA;

    @BeforeEach
    void seed() {
        f = new CompareToolFixture();
        lineA = f.quoteA.getDynamicObjectCollection("materialentry").get(0);
    }

    /**
     * Reads the arguments in pairs (from quantity, tax price); an odd count throws
     * ArrayIndexOutOfBoundsException on the missing tax price.
     */
    private static void ladders(DynamicObject row, String... fromTaxPrice) {
        for (int i = 0; i < fromTaxPrice.length; i += 2) {
            set(row.getDynamicObjectCollection("laddersubentry").addNew(), "ladderqtyfrom", new BigDecimal(fromTaxPrice[i]),
                    "laddertaxprice", new BigDecimal(fromTaxPrice[i + 1]));
        }
    }

    /** A compare bill of days ago on the material, its line from a quote line; flags maintaincostlist, maintainladder. */
    private DynamicObject compared(int daysAgo, Object srcEntryId, boolean costList, String... ladders) {
        // Builds a history compare bill for supplier A at 110, dated daysAgo days back.
        DynamicObject bill = f.history(f.org, f.supA, "110", daysAgo);
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").get(0);
        set(row, "srcentryid", srcEntryId, "maintaincostlist", costList, "maintainladder", ladders.length > 0 ? "1" : "0");
        ladders(row, ladders);
        return save(bill);
    }

    /**
     * Clicks the first inquiry line, then fires clientCallRecentPriceBack, so the compared-price
     * grid holds history for that line.
     */
    private static FormView history(FormView view) {
        ((EntryGrid) view.getControl("inquiry_entry")).clickRow(0);
        view.clientCallBack("clientCallRecentPriceBack");
        return view;
    }

    /**
     * Returns null when no form has been shown, which lets a test assert that an action opened
     * nothing.
     */
    private static FormShowParameter shown(FormView view) {
        return view.getLastShownForm() == null ? null : view.getLastShownForm().getFormShowParameter();
    }

    /**
     * Parses a JSON list of LadderPriceInfo and prints each entry as from:taxprice, e.g. "0:113
     * 5:101.7". Only the quantity is stripped of trailing zeros.
     */
    private static String ladders(Object json) {
        return SerializationUtils.fromJsonStringToList((String) json, LadderPriceInfo.class).stream()
                .map(l -> l.getQtyFrom().stripTrailingZeros().toPlainString() + ":" + l.getTaxPrice().toPlainString())
                .collect(Collectors.joining(" "));
    }

    @Test
    void costListOfAQuoteLineOrOfAComparedLine() {
        lineA.set("maintaincostlist", true);
        save(f.quoteA);
        DynamicObject cost = save(obj("pbd_costquobill", "quobillentryid", lineA.getString("id"),
                "costmodel", save(obj("pbd_costmodel", "name", "CM"))));
        // Two compare bills point at lineA: the 20-day one keeps a cost list and the 30-day one
        // does not. The grid assertions show the newer bill as row 0.
        compared(20, lineA.getPkValue(), true);
        compared(30, lineA.getPkValue(), false);
        FormView view = history(f.open());
        EntryGrid quotes = view.getControl("quote_entry");
        EntryGrid compares = view.getControl("compareprice_entry");
        // Row 1 holds lineA's quote, which has a cost list but no ladders, so it hides only
        // ladderop. Row 0 hides showcostlist.
        assertTrue(quotes.getHiddenOperateItems("operationcolumnap2", 0).contains("showcostlist"));
        assertEquals(Collections.singleton("ladderop"), quotes.getHiddenOperateItems("operationcolumnap2", 1));
        // Neither compared row has ladders, so both hide ladder, and the 30-day row also hides
        // showcostlist2.
        assertEquals("[ladder] [ladder, showcostlist2]", compares.getHiddenOperateItems("operationcolumnap", 0) + " "
                + new TreeSet<>(compares.getHiddenOperateItems("operationcolumnap", 1)));

        quotes.selectRows(1);
        view.invokeOperation("showcostlist");
        assertEquals("pbd_showquotation", shown(view).getFormId());
        assertEquals(Collections.singletonList(cost.getPkValue()), shown(view).getCustomParam("costquobills"));
        compares.selectRows(0);
        view.invokeOperation("showcostlist2");
        // Two forms have been shown in total. The compared line resolves to the same cost bill
        // because its srcentryid points at lineA.
        assertEquals(2, view.getShownForms().size());
        assertEquals(Collections.singletonList(cost.getPkValue()), shown(view).getCustomParam("costquobills"));
        assertEquals(Collections.emptyList(), view.getMessages());
    }

    @Test
    void ladderPricesOfAQuoteLineOrOfAComparedLineViewOnly() {
        lineA.set("maintainladder", "1");
        // The third ladder has tax price 0 and is dropped: both the row tag and the dialog
        // parameter list only 0:113 and 5:101.7.
        ladders(lineA, "0", "113", "5", "101.7", "8", "0");
        save(set(f.quoteA, "ipaddress", "1.1.1.1"));
        save(set(f.quoteB, "ipaddress", "1.1.1.1"));
        compared(20, lineA.getPkValue(), false, "0", "120", "5", "110");
        FormView view = history(f.open());
        EntryGrid quotes = view.getControl("quote_entry");
        EntryGrid heads = view.getControl("quohead_entry");
        // Both quotes share one ipaddress, so ipaddress4 is styled on both header rows.
        assertEquals(Arrays.asList("ipaddress4#0", "ipaddress4#1"), heads.getCellStyles().stream()
                .map(s -> s.getFieldKey() + "#" + s.getRow()).distinct().collect(Collectors.toList()));
        assertTrue(quotes.getHiddenOperateItems("operationcolumnap2", 0).contains("ladderop"));
        assertEquals(Collections.singleton("showcostlist"), quotes.getHiddenOperateItems("operationcolumnap2", 1));
        EntryGrid compares = view.getControl("compareprice_entry");
        assertEquals(Collections.singleton("showcostlist2"), compares.getHiddenOperateItems("operationcolumnap", 0));
        // The quote row without ladders gets an empty tag.
        assertEquals("", CompareToolFixture.quoteRows(view).get(0).getString("ladderinfo2_tag"));
        assertEquals("0:113 5:101.7", ladders(CompareToolFixture.quoteRows(view).get(1).get("ladderinfo2_tag")));

        quotes.selectRows(0);
        view.invokeOperation("ladderop");
        // Row 0 has no ladders, so ladderop opens nothing.
        assertNull(shown(view));
        quotes.selectRows(1);
        view.invokeOperation("ladderop");
        assertEquals("sou_inquiryladder_price", shown(view).getFormId());
        assertEquals("1", shown(view).getCustomParam("taxtype"));
        assertEquals("0:113 5:101.7", ladders(shown(view).getCustomParam("ladderPriceInfos")));
        compares.selectRows(0);
        // The compared row's ladder action shows the history bill's own ladders, 0:120 and 5:110,
        // not the quote's.
        view.invokeOperation("ladder");
        assertEquals("0:120 5:110", ladders(shown(view).getCustomParam("ladderPriceInfos")));
    }

    @Test
    void newRoundForSelectedLines() {
        FormView view = f.open();
        EntryGrid lines = view.getControl("inquiry_entry");
        // With no selection, the tool asks for at least one inquiry line.
        lines.select();
        view.invokeOperation("turns");
        assertEquals(Arrays.asList("请选择至少一条询价明细。"), view.getMessages("message"));
        lines.select(1);
        view.invokeOperation("turns");
        // Selecting only row 1 opens no dialog.
        assertNull(shown(view));

        lines.select(0, 1);
        view.invokeOperation("turns");
        FormView turns = view.getLastShownForm();
        assertEquals("sou_inquiryturns", turns.getFormShowParameter().getFormId());
        assertEquals("turns", turns.getFormShowParameter().getCustomParam("source"));
        assertEquals(f.inquiry.getPkValue(), turns.getFormShowParameter().getCustomParam("billid"));
        DynamicObject line = f.inquiry.getDynamicObjectCollection("materialentry").get(0);
        assertEquals(Collections.singletonList(line.getPkValue()), turns.getFormShowParameter().getCustomParam("inquiryEntryIds"));
        turns.close();

        line.set("entrybizstatus", "E");
        save(f.inquiry);
        view.invokeOperation("turns");
        assertEquals(1, view.getShownForms().size());
        assertEquals(Arrays.asList("物料“钢板”的明细状态不允许发起新一轮报价。"), view.getMessages("tip"));
    }
}
