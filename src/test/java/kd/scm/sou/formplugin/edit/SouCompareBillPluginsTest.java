/*
 * Tests the compare bill form's plugins on the in-memory host. Each test seeds a compare bill
 * through CompareToolFixture and compareBill, edits the stored object, saves it, and then reopens
 * it with open. It then drives the view by setting values, invoking operations and answering
 * dialogs. Assertions read rows back through row, values and ladders, which print decimals without
 * trailing zeros, so expected results are short strings. Setup edits are always saved before the
 * view is opened, and the view is reopened whenever stored data changes.
 */
package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.CompareToolFixture.obj;
import static kd.scm.sou.formplugin.CompareToolFixture.save;
import static kd.scm.sou.formplugin.CompareToolFixture.set;
import static kd.scm.sou.formplugin.edit.SouCompareBillEditTest.compareBill;
import static kd.scm.sou.formplugin.edit.SouCompareBillEditTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.scm.sou.formplugin.CompareToolFixture;

class SouCompareBillPluginsTest {
    private CompareToolFixture f;
    private DynamicObject bill;
    private DynamicObject line;

    /**
     * Builds the decimal from the string form of v, so an int such as 20 becomes exactly 20 and a
     * string such as "90.4" keeps its scale instead of passing through a double.
     */
    private static BigDecimal dec(Object v) {
        return new BigDecimal(v.toString());
    }

    /**
     * Appends one ladder to the line's laddersubentry with its quantity range and tax-inclusive
     * price. It does not set ladderprice, so any value there comes from the plugin's
     * recalculation.
     */
    private static DynamicObject ladder(DynamicObject row, int from, int to, String taxPrice) {
        return set(row.getDynamicObjectCollection("laddersubentry").addNew(), "ladderqtyfrom", dec(from),
                "ladderqtyto", dec(to), "laddertaxprice", dec(taxPrice));
    }

    /**
     * Joins the given decimal fields with single spaces after stripping trailing zeros, so 80.00
     * and 1808.000 print as "80" and "1808".
     */
    private static String values(DynamicObject row, String... fields) {
        StringBuilder s = new StringBuilder();
        for (String field : fields) {
            s.append(row.getBigDecimal(field).stripTrailingZeros().toPlainString()).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Prints each ladder as "ladderprice laddertaxprice" and separates ladders with ", ", e.g. "0
     * 113, 70.8 80" for two ladders.
     */
    private static String ladders(DynamicObject row) {
        return row.getDynamicObjectCollection("laddersubentry").stream().map(l -> values(l, "ladderprice", "laddertaxprice"))
                .collect(Collectors.joining(", "));
    }

    /**
     * Reads from the view's model, which holds the plugin's recalculated values, rather than from
     * the stored bill.
     */
    private static DynamicObject row(FormView view, int i) {
        return view.getModel().getEntryRowEntity("materialentry", i);
    }

    /**
     * A fresh fixture per test keeps stored objects separate between tests. line is the bill's
     * first material entry and is edited directly before saving.
     */
    @BeforeEach
    void seed() {
        f = new CompareToolFixture();
        bill = compareBill(f);
        line = bill.getDynamicObjectCollection("materialentry").get(0);
    }

    @Test
    void qtyTakesItsLadderPriceAndPricesConvertToTheHeaderCurrency() {
        set(line, "exrate", dec(2), "entryquotation", "1");
        ladder(line, 0, 10, "113");
        ladder(line, 10, 100, "90.4");
        save(set(bill, "openladder", "1"));
        FormView view = open(bill.getPkValue());
        // Qty 20 falls in the 10-100 ladder, so taxprice is 90.4 and price is 80 (90.4 / 1.13).
        // The amounts are 80 × 20 = 1600 and 90.4 × 20 = 1808, and with exrate 2 the
        // header-currency unit prices are 40 and 45.2.
        view.setValue("qty", dec(20));
        assertEquals("80 90.4 1600 1808 40 45.2", values(row(view, 0), "price", "taxprice", "amount", "taxamount",
                "excludeunittax", "includeunittax"));
        // A manual price of 50 replaces the ladder price: taxprice is 50 × 1.13 = 56.5, the
        // amounts for qty 20 are 1000 and 1130, and the header prices are 25 and 28.25.
        view.setValue("price", dec(50));
        assertEquals("50 56.5 1000 1130 25 28.25", values(row(view, 0), "price", "taxprice", "amount", "taxamount",
                "excludeunittax", "includeunittax"));
        // The rate is set on the row object directly, so no change event runs. The next price edit
        // recalculates with a zero rate, and the expected zeros show that this yields 0 instead of
        // a division failure.
        row(view, 0).set("exrate", BigDecimal.ZERO);
        view.setValue("price", dec(40));
        assertEquals("40 45.2 800 904 0 0", values(row(view, 0), "price", "taxprice", "amount", "taxamount",
                "excludeunittax", "includeunittax"));
    }

    /**
     * The trace-order bar stays hidden until both the enabled CQSCM API config and the
     * souApplyBotp parameter exist. Push then depends on bill status, the stored convert rules and
     * the inquiry's status.
     */
    @Test
    void pushOpensTheSwitchUnlessUnauditedOrTheInquiryEnded() {
        save(obj("pbd_apiconfig", "number", "CQSCM", "enable", true));
        assertFalse(open(bill.getPkValue()).isVisible("bar_traceorder"));
        save(obj("pur_updateparamconfig", "paramkey", "souApplyBotp", "paramvalue", "Y"));
        FormView view = open(bill.getPkValue());
        assertTrue(view.isVisible("bar_traceorder"));
        // The bill is still unaudited here, so push is refused with the status error.
        assertFalse(view.invokeOperation("push").isSuccess());
        assertEquals("您所选择的单据，单据状态不是“已审核”，请重新选择。", view.getMessages("error").get(0));
        save(set(bill, "billstatus", "C"));
        // Two rules share the number pur_order, yet the switch dialog receives three rules, so
        // rules are not merged by number.
        for (String target : new String[]{"pur_order", "pur_order", "conm_purcontract"}) {
            save(obj("botp_convertrule", "number", target, "sourceentity", "sou_compare", "targetentity", target, "enable", "1"));
        }
        view = open(bill.getPkValue());
        assertFalse(view.invokeOperation("push").isSuccess());
        // Push does not complete; instead it shows pbd_botpswitch with every rule in its rules
        // parameter.
        assertEquals("pbd_botpswitch 3", view.getLastShownForm().getEntityId() + " "
                + ((java.util.List<?>) view.getLastShownForm().getFormShowParameter().getCustomParam("rules")).size());
        assertTrue(view.invokeOperation("pushcontract").isSuccess());
        // Once the linked inquiry's bizstatus is E, pushcontract is refused with the ended-inquiry
        // message.
        save(set(f.inquiry, "bizstatus", "E"));
        assertFalse(view.invokeOperation("pushcontract").isSuccess());
        assertEquals("比价单对应的询价单已经终止，不允许生成下游单据。", view.getMessages("message").get(0));
    }

    /**
     * viewcostmodel is hidden on a line without maintaincostlist, and invoking it anyway reports
     * that no cost quotation was found. After the line is flagged and a cost bill is saved, the
     * action shows and opens pbd_showquotation with that bill's id.
     */
    @Test
    void costModelOfTheQuoteLine() {
        FormView view = open(bill.getPkValue());
        assertTrue(((EntryGrid) view.getControl("materialentry")).getHiddenOperateItems("operationcolumnap", 0)
                .contains("viewcostmodel"));
        view.invokeOperation("viewcostmodel");
        assertEquals("所选择的数据没有找到成本结构报价，请重新选择。", view.getMessages("message").get(0));
        set(line, "maintaincostlist", true);
        save(bill);
        // The cost bill links through the quote line id kept in srcentryid, not through the
        // compare line's own id.
        DynamicObject cost = save(obj("pbd_costquobill", "quobillentryid", line.getString("srcentryid"),
                "costmodel", save(obj("pbd_costmodel")).getPkValue()));
        view = open(bill.getPkValue());
        assertFalse(((EntryGrid) view.getControl("materialentry")).getHiddenOperateItems("operationcolumnap", 0)
                .contains("viewcostmodel"));
        view.invokeOperation("viewcostmodel");
        assertEquals("pbd_showquotation [" + cost.getPkValue() + "]", view.getLastShownForm().getEntityId() + " "
                + view.getLastShownForm().getFormShowParameter().getCustomParam("costquobills"));
    }

    @Test
    void ladderPricesFollowEditsAndTheTaxRate() {
        // Every quote row gets the same ipaddress, which is why both quote rows, 0 and 1, are
        // styled in the assertion below.
        for (DynamicObject q : bill.getDynamicObjectCollection("quoentry")) {
            q.set("ipaddress", "1.1.1.1");
        }
        ladder(line, 0, 10, "113");
        ladder(line, 10, 100, "90.4");
        // A second line with a single ladder at 226 lets the later taxrate fill be checked on two
        // rows.
        DynamicObject other = set(bill.getDynamicObjectCollection("materialentry").addNew(), "material", f.material,
                "quotecurr", f.curr, "taxrate", dec(13), "qty", dec(5), "taxprice", dec(226));
        ladder(other, 0, 100, "226");
        save(bill);
        FormView view = open(bill.getPkValue());
        assertEquals("0 1", ((EntryGrid) view.getControl("quoentry")).getCellStyles().stream()
                .map(c -> c.getRow() + "").collect(Collectors.joining(" ")));
        // Setting the second ladder to 80 gives it price 80 / 1.13 = 70.8. The row follows that
        // ladder, and its amounts 708 and 800 correspond to a quantity of 10, which falls in the
        // 10-100 ladder.
        view.getModel().setValue("laddertaxprice", dec(80), 1);
        assertEquals("0 113, 70.8 80", ladders(row(view, 0)));
        assertEquals("70.8 80 708 800", values(row(view, 0), "price", "taxprice", "amount", "taxamount"));
        // 120 is above the first ladder's 113, which breaks the falling-price rule, so a
        // confirmation is asked.
        view.getModel().setValue("laddertaxprice", dec(120), 1);
        assertEquals("第2行阶梯价格不符合“数量越大，价格越低”的规则，是否继续？", view.getMessages("confirm").get(0));
        // After Cancel, only the first ladder, "0 113", remains on the row.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("0 113", ladders(row(view, 0)));
        // Taxrate 6 filled into every row recomputes each ladder price: 113 / 1.06 = 106.6 and 226
        // / 1.06 = 213.21, rounded to two places.
        view.setValue("taxrate", dec(6));
        view.batchFillEntry("materialentry", "taxrate", 0);
        assertEquals("106.6 113 | 213.21 226", ladders(row(view, 0)) + " | " + ladders(row(view, 1)));
    }

    @Test
    void materialReplacedThroughTheDialog() {
        DynamicObject steel = save(obj("bd_material", "name", "钢材", "baseunit", f.unit));
        FormView view = open(bill.getPkValue());
        // The first call has no selected row and the second has a row that still holds a material;
        // these produce the two tips joined below.
        view.invokeOperation("materialreplace");
        ((EntryGrid) view.getControl("materialentry")).select(0);
        view.invokeOperation("materialreplace");
        assertEquals("请选择分录数据。|物料明细1行，仅支持替换无物料编码的分录。", String.join("|", view.getMessages("tip")).trim());
        set(line, "material", null, "materialnametext", "板");
        save(bill);
        view = open(bill.getPkValue());
        ((EntryGrid) view.getControl("materialentry")).select(0);
        view.invokeOperation("materialreplace");
        FormView dialog = view.getLastShownForm();
        // The dialog's material F7 uses the bill org.
        assertEquals(f.org.getLong("id"), dialog.openF7("material", -1).getUseOrgId());
        dialog.selectF7("material", -1, steel.getPkValue());
        assertEquals("钢材", dialog.getModel().getValue("materialname"));
        dialog.invokeOperation("submit");
        dialog.close();
        // The last operation stored is the one the dialog submitted. Its SOU_MATERIAL_REPLACE_OP
        // option is "1", and the replaced line has material, mainmaterial and name text all set to
        // the new material, with basicqty 10.
        Map<String, Object> op = Store.get().operations.get(Store.get().operations.size() - 1);
        DynamicObject replaced = ((DynamicObject[]) op.get("bills"))[0].getDynamicObjectCollection("materialentry").get(0);
        assertEquals("materialreplace 1 钢材 钢材 钢材 10", op.get("key") + " " + ((Map<?, ?>) op.get("option"))
                .get("SOU_MATERIAL_REPLACE_OP") + " " + replaced.getString("material.name") + " "
                + replaced.getString("mainmaterial.name") + " " + replaced.getString("materialnametext") + " "
                + replaced.getBigDecimal("basicqty").stripTrailingZeros().toPlainString());
        // After the dialog closes there is no tip, and the success message counts 1 replaced and 0
        // failed.
        assertTrue(view.getMessages("tip").isEmpty());
        assertTrue(view.getMessages("success").get(0).startsWith("物料替换成功1条、失败0条。"));
    }
}
