package kd.scm.sou.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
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
    private DynamicObject cny;

    @BeforeEach
    void seed() {
        Store.reset();
        cny = obj("bd_currency");
        cny.set("priceprecision", 2);
        cny.set("amtprecision", 2);
        save(cny);
    }

    private static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private DynamicObject supplier(String name) {
        DynamicObject sup = obj("bd_supplier");
        sup.set("name", name);
        return save(sup);
    }

    private DynamicObject quote(DynamicObject sup, String turns, String taxprice) {
        DynamicObject quote = obj("sou_quote");
        quote.set("inquiryno", "XJ-1");
        quote.set("billstatus", "C");
        quote.set("supplier", sup);
        quote.set("turns", turns);
        DynamicObject line = quote.getDynamicObjectCollection("materialentry").addNew();
        line.set("srcentryid", "I1");
        line.set("entrystatus", "A");
        line.set("quotecurr", cny);
        line.set("exrate", BigDecimal.ONE);
        line.set("qty", BigDecimal.TEN);
        line.set("taxprice", new BigDecimal(taxprice));
        line.set("price", new BigDecimal(taxprice).divide(new BigDecimal("1.13"), 2, java.math.RoundingMode.HALF_UP));
        line.set("taxamount", new BigDecimal(taxprice).multiply(BigDecimal.TEN));
        line.set("amount", line.getBigDecimal("price").multiply(BigDecimal.TEN));
        return save(quote);
    }

    private static List<List<String>> rows(FormView view) {
        String html = ((RichTextEditor) view.getControl("richtexteditorap")).getText();
        return Jsoup.parse(html).select("tr").stream()
                .map(tr -> tr.select("td").stream().map(td -> td.text()).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    @Test
    void theDetailTabulatesEachSuppliersQuotesPerRoundWithTheLowestAndHistoryPrices() {
        DynamicObject a = supplier("A");
        DynamicObject first = quote(a, "1", "12");
        quote(supplier("B"), "1", "11.3");
        quote(a, "2", "11");
        DynamicObject unaudited = quote(supplier("C"), "1", "9");
        unaudited.set("billstatus", "B");
        save(unaudited);
        DynamicObject compare = obj("sou_compare");
        compare.set("inquiryno", "XJ-1");
        compare.set("curr", cny);
        DynamicObject line = compare.getDynamicObjectCollection("materialentry").addNew();
        line.set("srcentryid", first.getDynamicObjectCollection("materialentry").get(0).getString("id"));
        line.set("material", save(obj("bd_material")));
        line.set("materialnametext", "M1");
        line.set("qty", BigDecimal.TEN);
        line.set("hisminprice", new BigDecimal("113"));
        line.set("taxrate", new BigDecimal("13"));
        save(compare);
        Map<String, Object> params = new HashMap<>();
        params.put("billId", compare.getLong("id"));
        params.put("inquiryno", "XJ-1");

        FormView view = FormHost.open(BillFormUtil.assembleShowDynamicFormParam("sou_quoteinfo_detail", params, null,
                ShowType.Modal));

        List<List<String>> rows = rows(view);
        assertEquals(Arrays.asList("", "A", "B"), rows.get(1));
        assertEquals(Arrays.asList("", "第1轮", "第2轮", "第1轮"), rows.get(2));
        assertEquals(Arrays.asList("1", "M1", "10", "A", "11.00", "110.00", "113", "1130.00",
                "12.00", "120.00", "11.00", "110.00", "11.30", "113.00"), rows.get(4));
        assertEquals(Arrays.asList("合计", "", "110.00", "", "1130.00", "", "120.00", "", "110.00", "", "113.00"), rows.get(5));

        view.setValue("displaymode", "2");

        rows = rows(view);
        assertEquals(Arrays.asList("", "单价", "金额", "单价", "金额", "单价", "金额"), rows.get(3));
        assertEquals(Arrays.asList("1", "M1", "10", "A", "9.73", "97.30", "100", "1000.00"), rows.get(4).subList(0, 8));
    }
}
