/*
 * Checks that the quote detail dialog draws an HTML table with each supplier's quotes per round,
 * the lowest price and the history price, and that the display mode switches it to prices before
 * tax. Every test starts from an empty in-memory store holding one currency with price and amount
 * precision 2. The helpers build, fill and save records. quote() derives the price before tax from
 * the tax price. rows() parses the rich text control's HTML so that rows and cells can be compared
 * as plain text.
 */
package kd.scm.sou.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillFormUtil;

class SouQuoteInfoDetailPluginTest {
    /**
     * Currency shared by every quote line and the compare bill. It is rebuilt after each reset, so
     * it is never carried over from another test.
     */
    private DynamicObject cny;

    @BeforeEach
    void seed() {
        // Clears all saved records, so the inquiry number "XJ-1" and the fixed supplier ids 1 to 3
        // do not meet leftovers from an earlier test.
        Store.reset();
        cny = save(put(obj("bd_currency"), "priceprecision", 2, "amtprecision", 2));
    }

    private static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * Takes alternating key and value arguments. An odd count throws on values[i + 1], and a key
     * that is not a String throws ClassCastException.
     */
    private static DynamicObject put(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Returns the same instance so calls can be chained. The test later reads "id" from saved
     * objects, so it relies on the id being present after saving.
     */
    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A quote line of 10 at the tax price given, 13 % tax. */
    private DynamicObject quote(DynamicObject sup, String turns, String taxprice, String billstatus) {
        DynamicObject quote = put(obj("sou_quote"), "inquiryno", "XJ-1", "billstatus", billstatus, "supplier", sup,
                "turns", turns);
        BigDecimal taxPrice = new BigDecimal(taxprice);
        // Price before tax is the tax price divided by 1.13, rounded half up to 2 places. For
        // example 12 gives 10.62, 11 gives 9.73 and 11.3 gives 10.00.
        BigDecimal price = taxPrice.divide(new BigDecimal("1.13"), 2, RoundingMode.HALF_UP);
        // Every line quotes qty 10 against source entry "I1". Both amounts are the unrounded price
        // times ten, so a tax price of 12 gives 120 and 106.20.
        put(quote.getDynamicObjectCollection("materialentry").addNew(), "srcentryid", "I1", "entrystatus", "A",
                "quotecurr", cny, "exrate", BigDecimal.ONE, "qty", BigDecimal.TEN, "taxprice", taxPrice, "price", price,
                "taxamount", taxPrice.multiply(BigDecimal.TEN), "amount", price.multiply(BigDecimal.TEN));
        return save(quote);
    }

    /**
     * Each tr becomes the list of its td texts, in document order. Index 0 is the first table row,
     * so the expected row numbers count header rows too.
     */
    private static List<List<String>> rows(FormView view) {
        String html = ((RichTextEditor) view.getControl("richtexteditorap")).getText();
        return Jsoup.parse(html).select("tr").stream()
                .map(tr -> tr.select("td").stream().map(td -> td.text()).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    @Test
    void theDetailTabulatesEachSuppliersQuotesPerRoundWithTheLowestAndHistoryPrices() {
        // Supplier A quotes in round 1 at 12 and in round 2 at 11, and B quotes in round 1 at
        // 11.3. C quotes at 9 with billstatus "B" and never reaches the supplier header, so that
        // quote is left out of the table.
        DynamicObject a = save(put(obj("bd_supplier"), "id", 1L, "name", "A"));
        DynamicObject first = quote(a, "1", "12", "C");
        quote(save(put(obj("bd_supplier"), "id", 2L, "name", "B")), "1", "11.3", "C");
        quote(a, "2", "11", "C");
        quote(save(put(obj("bd_supplier"), "id", 3L, "name", "C")), "1", "9", "B");
        DynamicObject compare = put(obj("sou_compare"), "inquiryno", "XJ-1", "curr", cny);
        // The compare line points at the first quote's entry id. It carries the history lowest
        // price 113 and a tax rate of 13, which the table uses in both display modes.
        put(compare.getDynamicObjectCollection("materialentry").addNew(), "srcentryid",
                first.getDynamicObjectCollection("materialentry").get(0).getString("id"), "materialnametext", "M1",
                "material", save(obj("bd_material")), "qty", BigDecimal.TEN, "hisminprice", new BigDecimal("113"),
                "taxrate", new BigDecimal("13"));
        save(compare);
        Map<String, Object> params = new HashMap<>();
        params.put("billId", compare.getLong("id"));
        params.put("inquiryno", "XJ-1");

        FormView view = FormHost.open(BillFormUtil.assembleShowDynamicFormParam("sou_quoteinfo_detail", params, null,
                ShowType.Modal));

        List<List<String>> rows = rows(view);
        assertEquals(Arrays.asList("", "A", "B"), rows.get(1));
        assertEquals(Arrays.asList("", "第1轮", "第2轮", "第1轮"), rows.get(2));
        // Expected row 4 holds the index, the material, qty 10, A as the cheapest supplier and its
        // 11.00 × 10 = 110.00. Next come the history price 113 × 10 = 1130.00, then A round 1
        // (12.00/120.00), A round 2 (11.00/110.00) and B (11.30/113.00).
        assertEquals(Arrays.asList("1", "M1", "10", "A", "11.00", "110.00", "113", "1130.00",
                "12.00", "120.00", "11.00", "110.00", "11.30", "113.00"), rows.get(4));
        // The total row keeps only the amount columns. Each price column is left blank.
        assertEquals(Arrays.asList("合计", "", "110.00", "", "1130.00", "", "120.00", "", "110.00", "", "113.00"), rows.get(5));

        // Display mode "2" switches every figure to the price before tax. The lowest becomes 11 /
        // 1.13 = 9.73 with amount 97.30, the history price becomes 113 / 1.13 = 100 and B becomes
        // 11.3 / 1.13 = 10.00.
        view.setValue("displaymode", "2");

        rows = rows(view);
        assertEquals(Arrays.asList("", "单价", "金额", "单价", "金额", "单价", "金额"), rows.get(3));
        assertEquals(Arrays.asList("1", "M1", "10", "A", "9.73", "97.30", "100", "1000.00",
                "10.62", "106.20", "9.73", "97.30", "10.00", "100.00"), rows.get(4));
    }
}
