/*
 * Checks the historical minimum price and the last compare price that the compare tool fills on
 * its first row. CompareToolFixture seeds an inquiry, and f.history stores past compare bills for
 * an org, supplier, price and a last numeric argument; f.open() opens the tool, which reads those
 * bills back. Prices in another currency are converted through an exchange-rate table, and a
 * missing rate produces a tip and an empty lastcompareid.
 */
package kd.scm.sou.formplugin.service.impl;

import static kd.scm.sou.formplugin.CompareToolFixture.obj;
import static kd.scm.sou.formplugin.CompareToolFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.scm.sou.formplugin.CompareToolFixture;

class DefaultSouCompareAssistantBatchServiceTest {
    private CompareToolFixture f;

    @BeforeEach
    void seed() {
        f = new CompareToolFixture();
    }

    @Test
    void historyMinimumOfAuditedComparesInTheWindow() {
        // Of the prices 110, 105, 90 and 80, the 90 bill is saved again with billstatus A and the
        // 80 bill with 800 as its last argument falls outside the window, so the minimum is 105;
        // the last compare price is 110.00, from the supA bill seeded with 20.
        f.history(f.org, f.supA, "110", 20);
        f.history(f.org, f.supB, "105", 30);
        DynamicObject saved = f.history(f.org, f.supB, "90", 10);
        saved.set("billstatus", "A");
        save(saved);
        f.history(f.org, f.supB, "80", 800);
        IDataModel m = f.open().getModel();
        assertEquals("105", m.getValue("hisminprice", 0).toString());
        assertEquals("110.00", m.getValue("lastcompareprice", 0).toString());

        // The USD rate of 7.1 is reached through an org relation from f.org to an org that carries
        // the rate table; a 2.90 USD history then converts to 2.90 × 7.1 = 20.590, which is below
        // 105 and becomes the new minimum.
        DynamicObject table = save(obj("bd_exratetable", "name", "基准汇率表"));
        DynamicObject usd = save(obj("bd_currency", "number", "USD", "priceprecision", 2));
        save(obj("bos_org_relation", "fromorg", f.org.getPkValue(), "toorg",
                save(obj("bos_org", "exratetable", table)).getPkValue(), "fromviewtype", "02", "toviewtype", "10"));
        save(obj("bd_exrate", "exratetable", table, "orgcurr", usd, "curr", f.curr, "excval", new BigDecimal("7.1")));
        DynamicObject dollars = f.history(f.org, f.supA, "2.90", 15);
        dollars.getDynamicObjectCollection("materialentry").get(0).set("quotecurr", usd);
        save(dollars);
        assertEquals("20.590", f.open().getModel().getValue("hisminprice", 0).toString());
    }

    @Test
    void lastComparePriceConvertedByTheRateTable() {
        // Here the rate table comes from the inquiry's exchtype. The 15 USD history converts at
        // rate 7 to 15 × 7 = 105.00, and lastcompareid holds that history bill's id.
        DynamicObject table = save(obj("bd_exratetable", "name", "基准汇率表"));
        f.inquiry.set("exchtype", table);
        save(f.inquiry);
        DynamicObject usd = save(obj("bd_currency", "number", "USD", "name", "美元", "priceprecision", 2, "amtprecision", 2));
        DynamicObject history = f.history(f.org, f.supA, "15", 20);
        history.getDynamicObjectCollection("materialentry").get(0).set("quotecurr", usd);
        save(history);
        DynamicObject rate = save(obj("bd_exrate", "exratetable", table, "orgcurr", usd, "curr", f.curr,
                "excval", new BigDecimal("7")));
        FormView view = f.open();
        assertEquals("105.00", view.getModel().getValue("lastcompareprice", 0).toString());
        assertEquals(history.getString("id"), view.getModel().getValue("lastcompareid", 0));

        // After the rate is deleted the conversion fails: the tool shows one tip naming compare
        // bill CMP-20 and inquiry INQ-1, and lastcompareid is blank.
        kd.bos.host.Store.get().delete("bd_exrate", rate.getPkValue());
        view = f.open();
        assertEquals(Arrays.asList("根据比价单“CMP-20”报价币“美元”和询价单“INQ-1”结算币“人民币”转换上次比价单价格错误，"
                + "请到汇率表中维护相关币种换算关系。"), view.getMessages("tip"));
        assertEquals("", view.getModel().getValue("lastcompareid", 0));
    }
}
