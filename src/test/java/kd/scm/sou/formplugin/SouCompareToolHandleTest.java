/*
 * Checks SouCompareToolHandle as PbdTableFactory resolves it from a table config. seed adds a
 * third supplier 丙 whose quote is in USD at exchange rate 7. It also saves config "C1" for
 * sou_quote with a merge column for the material, a split column that turns tax price and price
 * into separate rows, and a group column per supplier keyed "g_" plus the supplier id. table()
 * builds the TableContext the way the detail page does and parses the JSON result; cell() reads a
 * marked cell's column key and row index.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.CompareToolFixture.obj;
import static kd.scm.sou.formplugin.CompareToolFixture.save;
import static kd.scm.sou.formplugin.CompareToolFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.scm.common.tableconfig.PbdTableFactory;
import kd.scm.common.tableconfig.TableContext;

class SouCompareToolHandleTest {
    private CompareToolFixture f;
    private DynamicObject supC;

    @BeforeEach
    void seed() {
        f = new CompareToolFixture();
        DynamicObject usd = save(obj("bd_currency", "number", "USD", "name", "美元", "priceprecision", 2, "amtprecision", 2));
        supC = save(obj("bd_supplier", "name", "丙"));
        // 丙 quotes price 12 and tax price 15.82 in USD; at rate 7 these become 84.00 and 110.74 in
        // the settlement currency.
        DynamicObject quoteC = f.quote(f.inquiry, supC, "12", "15.82");
        set(quoteC.getDynamicObjectCollection("materialentry").get(0), "quotecurr", usd, "exrate", new BigDecimal("7"));
        save(quoteC);
        // handleclass tells PbdTableFactory to use SouCompareToolHandle for this config.
        DynamicObject config = obj("pbd_tableconfig", "number", "C1", "name", "比价", "bizobject", "sou_quote", "enable", "1",
                "bizappid", save(obj("bos_devportal_bizapp", "number", "sou")),
                "handleclass", "kd.scm.sou.formplugin.SouCompareToolHandle");
        set(config.getDynamicObjectCollection("columnentry").addNew(), "columnkey", "m", "columnname", "物料",
                "columntype", "merge", "columnpro", "materialentry.material");
        DynamicObject split = set(config.getDynamicObjectCollection("columnentry").addNew(), "columnkey", "s",
                "columnname", "项目", "columntype", "split");
        set(split.getDynamicObjectCollection("fieldentry").addNew(), "fieldpro", "materialentry.taxprice",
                "fieldname", "含税单价", "fieldtype", "price");
        set(split.getDynamicObjectCollection("fieldentry").addNew(), "fieldpro", "materialentry.price",
                "fieldname", "单价", "fieldtype", "price");
        set(config.getDynamicObjectCollection("columnentry").addNew(), "columnkey", "g", "columnname", "供应商",
                "columntype", "group", "columnpro", "supplier", "titlepro", "supplier.name");
        save(config);
    }

    /** The compare detail page's table of the inquiry's quotes, as its plug-in asks for it. */
    private static JSONObject table(String adoptrule, QFilter filter) {
        TableContext context = new TableContext();
        Map<String, Object> params = new HashMap<>();
        params.put("adoptrule", adoptrule);
        params.put("appId", "sou");
        context.setParams(params);
        context.setEntityKey("sou_quote");
        context.setDataFilter(filter);
        return JSON.parseObject(PbdTableFactory.getHandle(context).handle(context).getResult());
    }

    private static String cell(JSONObject table, int i) {
        JSONObject cell = table.getJSONArray("cellConfigs").getJSONObject(i);
        return cell.getString("columnKey") + " " + cell.getString("rowIndex");
    }

    @Test
    void quotesInSettlementCurrencyWithTheLowestMarked() {
        // Adopt rule "1", limited to audited quotes of INQ-1.
        JSONObject table = table("1", new QFilter("inquiryno", "=", "INQ-1").and("billstatus", "=", "C"));
        String a = "g_" + f.supA.getPkValue();
        String b = "g_" + f.supB.getPkValue();
        String c = "g_" + supC.getPkValue();
        // Row 0 is the tax-price row from the first split field, with amounts formatted to two
        // decimals.
        JSONObject taxRow = table.getJSONArray("rows").getJSONObject(0);
        assertEquals("M1 113.00 101.70", taxRow.getString("m") + " " + taxRow.getString(a) + " " + taxRow.getString(b));
        // 15.82 × 7 = 110.74 on the tax-price row and 12 × 7 = 84.00 on the price row, both in 丙's
        // column.
        assertEquals("110.74 84.00", taxRow.getString(c) + " " + table.getJSONArray("rows").getJSONObject(1).getString(c));
        // Under rule "1" both marked cells are in 乙's column, on rows 1 and 0.
        assertEquals(b + " 1 " + b + " 0", cell(table, 0) + " " + cell(table, 1));
        // Under rule "2" the first marked cell is 丙's column on row 1.
        assertEquals(c + " 1", cell(table("2", new QFilter("inquiryno", "=", "INQ-1")), 0));
        // Without a data filter the handle throws KDBizException instead of building a table.
        assertThrows(KDBizException.class, () -> table("1", null));
    }
}
