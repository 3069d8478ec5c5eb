/*
 * Drives the compare assistant batch form end to end against data seeded by CompareToolFixture. It
 * covers opening from an inquiry, tree navigation and condition queries, reference prices, manual,
 * rate-based and rule-based adoption, building compare bills, Excel export and import, and
 * hyperlinks. Each test gets a fresh fixture, then runs operations on the view, answers child
 * dialogs through getLastShownForm and returnDataToParent, answers confirms, and reads entry rows
 * back. The helpers query, confirmed and head join several row values into one string so a single
 * assertEquals checks them all. Tests that change fixture records save them and call f.open again
 * before asserting.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.CompareToolFixture.obj;
import static kd.scm.sou.formplugin.CompareToolFixture.quoteRows;
import static kd.scm.sou.formplugin.CompareToolFixture.save;
import static kd.scm.sou.formplugin.CompareToolFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.excel.ExcelUtil;

class SouCompareAssistantBatchPluginTest {
    /**
     * Holds the seeded org, currency, unit, suppliers supA and supB, the inquiry INQ-1 and quotes
     * quoteA and quoteB; seed replaces it before every test, so changes made by one test never
     * reach another.
     */
    private CompareToolFixture f;

    @BeforeEach
    void seed() {
        f = new CompareToolFixture();
    }

    /**
     * Node ids come back in tree order; every assertion expects the root id "0" first, followed by
     * the inquiry numbers.
     */
    private static List<String> nodes(FormView view) {
        TreeView tree = view.getControl("treeviewap");
        return tree.getNodes().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    /**
     * The conditions are flat name/value pairs: even indexes are field names and odd indexes are
     * values, so an odd count throws at conditions[i + 1]. Passing no conditions returns an empty
     * map, which the tests use to list every inquiry.
     */
    private static void query(FormView view, Object... conditions) {
        view.invokeOperation("conditionquery");
        FormView dialog = view.getLastShownForm();
        // Fails early if the conditionquery operation opened a different form than the query
        // dialog.
        assertEquals("sou_comparequery", dialog.getFormShowParameter().getFormId());
        Map<String, Object> returned = new HashMap<>();
        for (int i = 0; i < conditions.length; i += 2) {
            returned.put((String) conditions[i], conditions[i + 1]);
        }
        // The map is handed back before close, so the parent view receives the conditions from
        // this dialog.
        dialog.returnDataToParent(returned);
        dialog.close();
    }

    /** result2, cfmqty2, cfmprice2, cfmtaxprice2, cfmamount2 of the quote rows, by quote bill. */
    private static Map<String, String> confirmed(FormView view) {
        // Rows are keyed by quote bill number, so two rows with the same billno2 would keep only
        // the last one. Unset fields read as empty strings, so an unadopted quote with nothing
        // confirmed reads as four spaces.
        Map<String, String> rows = new HashMap<>();
        for (DynamicObject q : quoteRows(view)) {
            rows.put(q.getString("billno2"), q.getString("result2") + " " + q.getString("cfmqty2") + " "
                    + q.getString("cfmprice2") + " " + q.getString("cfmtaxprice2") + " " + q.getString("cfmamount2"));
        }
        return rows;
    }

    private static String head(FormView view, String billno, String field) {
        // Matches the quote header row by billno4; get() throws if no row matches, which fails the
        // calling test.
        return view.getModel().getEntryEntity("quohead_entry").stream()
                .filter(h -> billno.equals(h.getString("billno4"))).findFirst().get().getString(field);
    }

    @Test
    void openFromInquiryLoadsIt() {
        FormView view = f.open();
        assertEquals(Arrays.asList("0", "INQ-1"), nodes(view));
        assertEquals("INQ-1", ((TreeView) view.getControl("treeviewap")).getFocusNode().getId());
        assertEquals("INQ-1", view.getModel().getValue("inquiryno"));
        assertEquals(2, view.getModel().getEntryRowCount("inquiry_entry"));
    }

    @Test
    void loadFillsPanelsColumnsAdoptionAndTotals() {
        FormView view = f.open();
        IDataModel m = view.getModel();
        assertEquals(f.org.getPkValue(), ((DynamicObject) m.getValue("purorg")).getPkValue());
        assertEquals("1", m.getValue("taxtype"));
        assertEquals("1", m.getValue("defrule"));
        DynamicObject line = m.getEntryEntity("inquiry_entry").get(0);
        // Traced from the two supplier tax prices 101.70 and 113.00: min 101.70, max 113.00,
        // average (101.70 + 113.00) / 2 = 107.35, and validnum 2 counts both quotes. newprice also
        // reads 101.70.
        assertEquals("101.70 113.00 107.35 101.70 2", line.getString("minprice1") + " " + line.getString("maxprice1")
                + " " + line.getString("avgprice1") + " " + line.getString("newprice1") + " " + line.getString("validnum1"));
        EntryGrid grid = view.getControl("inquiry_entry");
        // The column supprice1 is headed with supplier 乙's name and carries 乙's price 101.70,
        // while supprice2 carries 甲's 113.00.
        assertEquals("乙", grid.getColumnProperties().get("supprice1").get("header").toString());
        assertEquals("101.70 113.00", line.getString("supprice1") + " " + line.getString("supprice2"));
        // With no user action, 乙 is already adopted (result 1): qty 10, price 90, tax price 101.7,
        // amount 10 × 90 = 900. 甲 keeps empty confirmed fields.
        assertEquals("1 10 90 101.7 900", confirmed(view).get("Q-乙"));
        assertEquals("    ", confirmed(view).get("Q-甲"));
        // Head totals for 乙: untaxed 10 × 90 = 900.00 and taxed 10 × 101.7 = 1017.00.
        assertEquals("900.00 1017.00", head(view, "Q-乙", "adoptamount4") + " " + head(view, "Q-乙", "adopttaxamount4"));
        DynamicObject total = m.getEntryEntity("inquiry_entry").get(1);
        assertEquals("价税合计", total.getString("inquiryno1"));
        // The second row is the labelled total row; its supprice2 is 10 × 113 = 1130. compareTo
        // ignores scale, so 1130 and 1130.00 are equal here.
        assertEquals(0, new BigDecimal("1130").compareTo(total.getBigDecimal("supprice2")));
    }

    @Test
    void conditionQueryOpensExpiredInquiriesAndRebuildsTree() {
        // INQ-2 is created with bizstatus A and a past end date (the test calls it expired), given
        // an open type and supplier A, and then quoted by A.
        DynamicObject expired = f.inquiry("INQ-2", "U", "A", -1);
        expired.set("opentype", "1");
        expired.getDynamicObjectCollection("entryentity").addNew().set("supplier", f.supA);
        save(expired);
        DynamicObject quote = f.quote(expired, f.supA, "10", "11.3");
        f.inquiry("INQ-0", "T", "B", -5);
        FormView view = f.open();
        // Querying by title U touches only INQ-2: the inquiry and its quote both move to status B,
        // and the tree is rebuilt with just that inquiry, which is also loaded.
        query(view, "inquirytitle", "U");
        assertEquals("B", BusinessDataServiceHelper.loadSingle(expired.getPkValue(), "sou_inquiry").getString("bizstatus"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(quote.getPkValue(), "sou_quote").getString("bizstatus"));
        assertEquals(Arrays.asList("0", "INQ-2"), nodes(view));
        assertEquals("INQ-2", view.getModel().getValue("inquiryno"));
        // An empty query lists all three inquiries, in the order INQ-2, INQ-1, INQ-0.
        query(view);
        assertEquals(Arrays.asList("0", "INQ-2", "INQ-1", "INQ-0"), nodes(view));
        // The end date three days back keeps only INQ-0, which was created with -5 against -1 for
        // INQ-2.
        query(view, "enddate", DateUtil.date2str(new Date(System.currentTimeMillis() - 3 * 86400000L), null));
        assertEquals(Arrays.asList("0", "INQ-0"), nodes(view));
        // When nothing matches, the tree keeps only the root and a no-data tip is shown.
        query(view, "inquiryno", "NONE");
        assertEquals(Arrays.asList("0"), nodes(view));
        assertEquals(Arrays.asList("对不起，暂无相关数据。"), view.getMessages("tip"));
    }

    @Test
    void treeNodeClickLoadsInquiryOrClears() {
        // A second inquiry in status B with one quote from supA, so loading it shows exactly one
        // quote row.
        DynamicObject other = f.inquiry("INQ-2", "U", "B", -1);
        f.quote(other, f.supA, "10", "11.3");
        FormView view = f.open();
        TreeView tree = view.getControl("treeviewap");
        tree.clickNode("INQ-2");
        assertEquals("INQ-2", view.getModel().getValue("inquiryno"));
        assertEquals(1, quoteRows(view).size());
        // The tree still lists only INQ-1, so clicking a node loads the inquiry without rebuilding
        // the tree.
        assertEquals(Arrays.asList("0", "INQ-1"), nodes(view));
        // Clicking the root clears the inquiry number to "" and empties the inquiry entry.
        tree.clickNode("0");
        assertEquals("", view.getModel().getValue("inquiryno"));
        assertEquals(0, view.getModel().getEntryRowCount("inquiry_entry"));
    }

    @Test
    void referencePricesFollowCompareRange() {
        // History for the inquiry's own org is priced 110 and history for a second purchasing org
        // is priced 105, so the two compare ranges give different minimums.
        DynamicObject otherOrg = save(obj("bos_org", "name", "二部", "fispurchase", true));
        DynamicObject newer = f.history(f.org, f.supA, "110", 20);
        f.history(otherOrg, f.supA, "105", 30);
        FormView view = f.open();
        IDataModel m = view.getModel();
        DynamicObject a = quoteRows(view).get(1);
        // Under the default range only the inquiry org's history counts, so the historical
        // minimum, the last compare price and the last compare id all come from the 110 record.
        assertEquals("110 110.00 " + newer.getPkValue(), m.getValue("hisminprice", 0) + " "
                + m.getValue("lastcompareprice", 0) + " " + m.getValue("lastcompareid", 0));
        assertEquals("110.00", a.getString("lastwinprice2"));
        // Range A widens the historical minimum to 105 from the other org, but the last compare
        // price, its id and lastwinprice2 stay on the 110 record.
        m.setValue("comparerange", "A");
        assertEquals("105 110.00 " + newer.getPkValue(), m.getValue("hisminprice", 0) + " "
                + m.getValue("lastcompareprice", 0) + " " + m.getValue("lastcompareid", 0));
        assertEquals("110.00", a.getString("lastwinprice2"));

        // With the org cleared and the view reopened, both the last win price and the last compare
        // price still resolve to 110.00.
        f.inquiry.set("org", null);
        save(f.inquiry);
        view = f.open();
        assertEquals("110.00", quoteRows(view).get(1).getString("lastwinprice2"));
        assertEquals("110.00", view.getModel().getEntryEntity("inquiry_entry").get(0).getString("lastcompareprice"));
    }

    @Test
    void rowClickLoadsCompareAndOrderHistory() {
        f.history(f.org, f.supA, "110", 20);
        DynamicObject order = f.order("105");
        // Adds a second material line, M2, in status B and quotes it from A, so the inquiry has
        // two lines when this test clicks row 0.
        DynamicObject line2 = set(f.inquiry.getDynamicObjectCollection("materialentry").addNew(), "material",
                save(obj("bd_material", "number", "M2")), "unit", f.unit, "qty", BigDecimal.TEN, "entrybizstatus", "B");
        save(f.inquiry);
        f.quoteLine(f.quoteA, f.inquiry, line2, "10", "11.3");
        FormView view = f.open();
        // At open, row 0's compare history (CMP-20) and order history (PO-1) are already filled.
        assertEquals("CMP-20 PO-1", view.getModel().getValue("billno5", 0) + " " + view.getModel().getValue("billno3", 0));
        EntryGrid grid = view.getControl("inquiry_entry");
        // Clicking the row empties recentprice_entry and registers a client callback. The compare
        // and order entries are refilled only when that callback is answered.
        grid.clickRow(0);
        assertEquals(0, view.getModel().getEntryRowCount("recentprice_entry"));
        assertEquals(Arrays.asList("clientCallRecentPriceBack"), view.getClientCallBacks());
        view.clientCallBack("clientCallRecentPriceBack");
        DynamicObject compared = view.getModel().getEntryEntity("compareprice_entry").get(0);
        assertEquals("CMP-20 110", compared.getString("billno5") + " " + compared.getString("taxprice5"));
        DynamicObject ordered = view.getModel().getEntryEntity("recentprice_entry").get(0);
        // The order history row carries the order's tax price 105 and supplier B.
        assertEquals("PO-1 105 " + f.supB.getPkValue(), ordered.getString("billno3") + " " + ordered.getString("taxprice3")
                + " " + ordered.getString("supplier3"));
    }

    @Test
    void manualAdoptionAndConfirmedPrices() {
        FormView view = f.open();
        IDataModel m = view.getModel();
        // Setting result2 to 1 on row 1 adopts 甲: qty 10, price 100, tax price 113, amount 10 ×
        // 100 = 1000.00. The base qty follows the confirmed qty.
        m.setValue("result2", "1", 1);
        assertEquals("1 10 100 113 1000.00", confirmed(view).get("Q-甲"));
        assertEquals("10", quoteRows(view).get(1).getString("cfmbaseqty2"));
        assertEquals("1000.00 1130.00", head(view, "Q-甲", "adoptamount4") + " " + head(view, "Q-甲", "adopttaxamount4"));
        // Editing the tax price works backward: price 100 / 1.13 = 88.495… → 88.50, while the
        // amount is 10 × 100 / 1.13 = 884.955… → 884.96, not 10 × 88.50. The head tax total
        // becomes 1000.00.
        m.setValue("cfmtaxprice2", new BigDecimal("100"), 1);
        assertEquals("1 10 88.50 100 884.96", confirmed(view).get("Q-甲"));
        assertEquals("884.96 1000.00", head(view, "Q-甲", "adoptamount4") + " " + head(view, "Q-甲", "adopttaxamount4"));
        // Rejecting 乙 with result 2 zeros its qty, base qty, prices, amount and head adoption
        // amount.
        m.setValue("result2", "2", 0);
        assertEquals("2 0 0 0 0", confirmed(view).get("Q-乙"));
        assertEquals("0", quoteRows(view).get(0).getString("cfmbaseqty2"));
        assertEquals("0.00", head(view, "Q-乙", "adoptamount4"));

        // The currency is set to four price decimals and the inquiry to tax type 2, then the view
        // is reopened. A price of 10.1234 then gives tax price 10.1234 × 1.13 = 11.439442 →
        // 11.4394 and amount 101.234 → 101.23.
        f.curr.set("priceprecision", 4);
        save(f.curr);
        f.inquiry.set("taxtype", "2");
        save(f.inquiry);
        view = f.open();
        view.getModel().setValue("cfmprice2", new BigDecimal("10.1234"), 0);
        assertEquals("1 10 10.1234 11.4394 101.23", confirmed(view).get("Q-乙"));
        set(quoteRows(view).get(0), "exrate2", BigDecimal.ZERO, "entryquotation2", "1");
        // After exrate2 is zeroed and entryquotation2 set to 1 on the loaded row, price 10 gives
        // tax price 11.3000 and amount 100.00.
        view.getModel().setValue("cfmprice2", new BigDecimal("10"), 0);
        assertEquals("1 10 10 11.3000 100.00", confirmed(view).get("Q-乙"));
    }

    /**
     * Selecting no rows must only warn. With row 0 selected, the operation opens the all-bill
     * adopt dialog with adoptsuppliertype set, and the dialog returns each supplier's share as a
     * percentage string.
     */
    private FormView adoptByRates(String rateA, String rateB) {
        FormView view = f.open();
        EntryGrid grid = view.getControl("inquiry_entry");
        grid.select();
        view.invokeOperation("allbilladopt");
        assertEquals(Arrays.asList("请选择至少一条询价明细。"), view.getMessages("message"));
        grid.select(0);
        view.invokeOperation("allbilladopt");
        FormView dialog = view.getLastShownForm();
        assertEquals("sou_allbilladopt", dialog.getFormShowParameter().getFormId());
        assertEquals("allbilladoptid", dialog.getFormShowParameter().getCustomParam("adoptsuppliertype"));
        Map<String, Object> rates = new HashMap<>();
        // Builds JSON keyed by supplier pk, such as {"<supA pk>":"60","<supB pk>":"40"}.
        rates.put("supplierWindRateMap", "{\"" + f.supA.getPkValue() + "\":\"" + rateA + "\",\""
                + f.supB.getPkValue() + "\":\"" + rateB + "\"}");
        dialog.returnDataToParent(rates);
        dialog.close();
        return view;
    }

    @Test
    void allBillAdoptChecksTheSelectedSupplier() {
        // A third supplier 丙 quotes 0/0 on the same inquiry, so the dialog has more than one
        // supplier row to choose from.
        f.quote(f.inquiry, save(obj("bd_supplier", "name", "丙")), "0", "0");
        FormView view = f.open();
        ((EntryGrid) view.getControl("inquiry_entry")).select(0);
        view.invokeOperation("allbilladopt");
        FormView dialog = view.getLastShownForm();
        ((EntryGrid) dialog.getControl("entryentity")).select(1);
        dialog.getModel().setEntryCurrentRowIndex("entryentity", 0);
        dialog.invokeOperation("confirm");
        // Confirm raises no message. 乙 takes the whole qty 10 at 900.00, and 丙 is set to not
        // adopted with zeros.
        assertEquals("[] 1 10 90 101.7 900.00 2 0 0 0 0", dialog.getMessages() + " " + confirmed(view).get("Q-乙")
                + " " + confirmed(view).get("Q-丙"));
    }

    @Test
    void adoptionByRatesSplitsQuantities() {
        // Shares of 60/40 of qty 10: 甲 gets 6 × 100 = 600.00 and 乙 gets 4 × 90 = 360.00 with tax
        // total 4 × 101.7 = 406.80.
        FormView view = adoptByRates("60", "40");
        assertEquals("1 6 100 113 600.00", confirmed(view).get("Q-甲"));
        assertEquals("1 4 90 101.7 360.00", confirmed(view).get("Q-乙"));
        assertEquals("360.00 406.80", head(view, "Q-乙", "adoptamount4") + " " + head(view, "Q-乙", "adopttaxamount4"));

        f.inquiry.set("openladder", "1");
        save(f.inquiry);
        // Ladder tiers start at qty 0 (tax price 120) and qty 5 (tax price 115). Only the tax
        // price matters here; the untaxed price comes from it at 13%.
        String ladder = "[{\"qtyFrom\":0,\"price\":100,\"taxPrice\":120},{\"qtyFrom\":5,\"price\":90,\"taxPrice\":115}]";
        FormView ladderView = f.open();
        // The tag is set on the loaded rows without saving, so the ladder exists only in this
        // view.
        quoteRows(ladderView).forEach(q -> q.set("ladderinfo2_tag", ladder));
        view = ladderViewAdopt(ladderView);
        // 甲's 6 reaches the qty 5 tier, so tax 115, price 115 / 1.13 = 101.769912 and amount 6 ×
        // 115 / 1.13 = 610.619… → 610.62. 乙's 4 stays in the first tier: 120 / 1.13 = 106.194690,
        // 4 × 120 / 1.13 = 424.78 and tax 480.00.
        assertEquals("1 6 101.769912 115 610.62", confirmed(view).get("Q-甲"));
        assertEquals("1 4 106.194690 120 424.78", confirmed(view).get("Q-乙"));
        assertEquals("424.78 480.00", head(view, "Q-乙", "adoptamount4") + " " + head(view, "Q-乙", "adopttaxamount4"));
        assertEquals("13", quoteRows(view).get(1).getString("cfmtaxrate2"));
    }

    private FormView ladderViewAdopt(FormView view) {
        ((EntryGrid) view.getControl("inquiry_entry")).select(0);
        view.invokeOperation("adoptmultsupplier");
        FormView dialog = view.getLastShownForm();
        // The dialog receives the quoting supplier ids as a list, B before A.
        assertEquals("[" + f.supB.getPkValue() + "," + f.supA.getPkValue() + "]",
                dialog.getFormShowParameter().getCustomParam("resultSupplierIds"));
        Map<String, Object> rates = new HashMap<>();
        rates.put("supplierWindRateMap", "{\"" + f.supA.getPkValue() + "\":\"60\",\"" + f.supB.getPkValue() + "\":\"40\"}");
        dialog.returnDataToParent(rates);
        dialog.close();
        return view;
    }

    @Test
    void adoptAllSuppliersOrTheLowest() {
        FormView view = f.open();
        view.invokeOperation("adoptallsupplier");
        // Adopting all suppliers asks for confirmation first; only the Yes answer adopts both
        // quotes at the full qty 10.
        assertEquals(Arrays.asList("是否采纳选中物料行的所有报价？"), view.getMessages("confirm"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("1 10 100 113 1000.00", confirmed(view).get("Q-甲"));
        assertEquals("1 10 90 101.7 900.00", confirmed(view).get("Q-乙"));
        // This keeps only the quote with the lower amount: 乙's 900 beats 甲's 1000, so 甲 is set to
        // 2.
        view.invokeOperation("adoptselectamount");
        assertEquals("2 0 0 0 0", confirmed(view).get("Q-甲"));
        assertEquals("1 10 90 101.7 900.00", confirmed(view).get("Q-乙"));
    }

    @Test
    void adoptByRuleReloadsTheInquiry() {
        DynamicObject supC = save(obj("bd_supplier", "name", "丙"));
        // 丙 quotes price 85 and tax price 110. It is the cheapest untaxed (85 < 90 < 100) but not
        // the cheapest taxed (101.7 < 110 < 113).
        f.quote(f.inquiry, supC, "85", "110");
        FormView view = f.open();
        // Adopting by price picks 丙 and adopting by tax price picks 乙; the other quotes end with a
        // blank result. The tree still holds only INQ-1 after these operations.
        view.invokeOperation("adoptprice");
        assertEquals("1", confirmed(view).get("Q-丙").substring(0, 1));
        assertEquals(" ", confirmed(view).get("Q-乙").substring(0, 1));
        view.invokeOperation("adopttaxprice");
        assertEquals("1", confirmed(view).get("Q-乙").substring(0, 1));
        assertEquals(" ", confirmed(view).get("Q-丙").substring(0, 1));
        assertEquals(Arrays.asList("0", "INQ-1"), nodes(view));
    }

    @Test
    void toCompareBuildsSavesAndOpensTheBillAndWritesBack() {
        FormView view = f.open();
        view.invokeOperation("tocompare");
        // The store starts empty, so the first stored compare bill is the one this operation
        // created.
        DynamicObject bill = Store.get().all("sou_compare").iterator().next();
        assertEquals("SOU_COMPARE-000001 INQ-1 A", bill.getString("billno") + " " + bill.getString("inquiryno")
                + " " + bill.getString("billstatus"));
        DynamicObject line = bill.getDynamicObjectCollection("materialentry").get(0);
        assertEquals(f.supB.getPkValue(), line.getDynamicObject("supplier").getPkValue());
        // The bill line takes the adopted supplier 乙: qty and base qty 10, price 90, tax price
        // 101.7, amount 900.00, tax amount 1017.00.
        assertEquals("10 10 90 101.7 900.00 1017.00", line.getString("qty") + " " + line.getString("basicqty") + " "
                + line.getString("price") + " " + line.getString("taxprice") + " " + line.getString("amount") + " "
                + line.getString("taxamount"));
        assertEquals(f.inquiry.getDynamicObjectCollection("materialentry").get(0).getPkValue(), line.get("inquiryentryid"));
        DynamicObjectCollection quotes = bill.getDynamicObjectCollection("quoentry");
        // quoentry keeps every quote in load order, rejected 甲 as 2 with 0 and adopted 乙 as 1 with
        // 1017.00.
        assertEquals("Q-甲 2 0|Q-乙 1 1017.00", quotes.stream().map(q -> q.getString("quobillno") + " "
                + q.getString("isadopt") + " " + q.getString("adoptamount")).collect(Collectors.joining("|")));
        FormView opened = view.getLastShownForm();
        assertEquals("sou_compare " + bill.getPkValue(), opened.getFormShowParameter().getFormId() + " "
                + opened.getModel().getDataEntity().getPkValue());
        // Saving writes the compared qty back only to the adopted quote's line; quote A's stays
        // empty.
        assertEquals("10", sumCompareQty(f.quoteB));
        assertEquals("", sumCompareQty(f.quoteA));
        assertEquals(Arrays.asList("0", "INQ-1"), nodes(view));

        // Swapping the adoption and running tocompare again updates the same bill, so the count
        // stays 1. The line moves to supplier A, which now shows 10 written back.
        view.getModel().setValue("result2", "2", 0);
        view.getModel().setValue("result2", "1", 1);
        view.invokeOperation("tocompare");
        assertEquals(1, Store.get().all("sou_compare").size());
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sou_compare");
        assertEquals(f.supA.getPkValue(), changed.getDynamicObjectCollection("materialentry").get(0)
                .getDynamicObject("supplier").getPkValue());
        assertEquals("10", sumCompareQty(f.quoteA));
    }

    private static String sumCompareQty(DynamicObject quote) {
        // Reloads the quote so the write-back is read from stored data rather than from the
        // fixture object.
        return BusinessDataServiceHelper.loadSingle(quote.getPkValue(), "sou_quote")
                .getDynamicObjectCollection("materialentry").get(0).getString("sumcompareqty");
    }

    @Test
    void checksBeforeComparing() {
        // With controlqty 2, adopting 甲 as well as the default 乙 sums 10 + 10 = 20 against the
        // inquiry qty 10. The tip names material M1, and no bill is saved.
        f.inquiry.set("controlqty", "2");
        save(f.inquiry);
        FormView view = f.open();
        view.getModel().setValue("result2", "1", 1);
        view.invokeOperation("tocompare");
        assertTrue(view.getMessages("tip").get(0).endsWith("物料。M1的确认数量之和不能超过询价数量，请调整。"));
        assertTrue(Store.get().all("sou_compare").isEmpty());

        ((EntryGrid) view.getControl("inquiry_entry")).select();
        // bunch gives the same no-selection warning as allbilladopt.
        view.invokeOperation("bunch");
        assertEquals(Arrays.asList("请选择至少一条询价明细。"), view.getMessages("message"));

        view.getModel().setValue("result2", "2", 0);
        view.getModel().setValue("result2", "2", 1);
        view.invokeOperation("tocompare");
        // Tips accumulate, so this second tip sits at index 1: with both quotes rejected there is
        // nothing to adopt.
        assertEquals("没有可采纳的询价单明细。", view.getMessages("tip").get(1));

        // Both quotes get the same IP address. tocompare then asks a confirm question before
        // saving, and only Yes creates the bill.
        for (DynamicObject quote : new DynamicObject[]{f.quoteA, f.quoteB}) {
            quote.set("ipaddress", "10.0.0.1");
            save(quote);
        }
        view = f.open();
        view.invokeOperation("tocompare");
        assertEquals(Arrays.asList("是否继续？"), view.getMessages("confirm"));
        assertTrue(Store.get().all("sou_compare").isEmpty());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, Store.get().all("sou_compare").size());
    }

    @Test
    void compareDetailOpensUnlessQuoting() {
        FormView view = f.open();
        view.invokeOperation("comparedetail");
        assertEquals("sou_comparedetail", view.getLastShownForm().getFormShowParameter().getFormId());
        assertEquals("INQ-1", view.getLastShownForm().getFormShowParameter().getCustomParam("inquiryno"));
        f.inquiry.set("bizstatus", "A");
        save(f.inquiry);
        // With the inquiry back in status A, the detail form is not opened again (one shown form
        // in total) and a tip explains why.
        view.invokeOperation("comparedetail");
        assertEquals(1, view.getShownForms().size());
        assertEquals(Arrays.asList("项目状态为报价中，不允许查看比价详情。"), view.getMessages("tip"));
    }

    @Test
    void exportThenImportConfirmedQuotes() throws Exception {
        FormView view = f.open();
        view.invokeOperation("myexport");
        List<List<String>> inquiryRows = CompareToolFixture.sheet(view.getPageCache().get(ExcelUtil.EXPORT_URL));
        // Export columns 13 and 14 hold one supplier each, in the order 乙 then 甲. Row 1 has their
        // tax prices written without trailing zeros.
        assertEquals(Arrays.asList("乙", "甲"), inquiryRows.get(0).subList(13, 15));
        assertEquals(Arrays.asList("INQ-1", "101.7", "113"), Arrays.asList(inquiryRows.get(1).get(0), inquiryRows.get(1).get(13),
                inquiryRows.get(1).get(14)));

        view.invokeOperation("quoexport");
        String url = view.getPageCache().get(ExcelUtil.EXPORT_URL);
        Workbook book = WorkbookFactory.create(new ByteArrayInputStream(Store.get().files.get(url)));
        Sheet sheet = book.getSheetAt(0);
        // Columns are found by the suffix of their title. Sheet row 1 is 乙's quote and row 2 is
        // 甲's, as the results below show.
        for (Cell title : sheet.getRow(0)) {
            if (title.getStringCellValue().endsWith("#cfmtaxprice2")) {
                sheet.getRow(1).getCell(title.getColumnIndex()).setCellValue("99");
            } else if (title.getStringCellValue().endsWith("#result2")) {
                sheet.getRow(2).getCell(title.getColumnIndex()).setCellValue("不采纳");
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        Store.get().files.put("upload/quotes.xlsx", out.toByteArray());
        ((Toolbar) view.getControl("tbmain")).upload("barimport", "upload/quotes.xlsx");
        assertEquals(Collections.emptyList(), view.getMessages("message"));
        // 乙's imported tax price 99 gives price 99 / 1.13 = 87.61 and amount 990 / 1.13 = 876.106…
        // → 876.11. The 不采纳 text sets 甲 to 2.
        assertEquals("1 10 87.61 99 876.11", confirmed(view).get("Q-乙"));
        assertEquals("2 0 0 0 0", confirmed(view).get("Q-甲"));
        for (Cell title : sheet.getRow(0)) {
            if (title.getStringCellValue().endsWith("#result2")) {
                // An unknown adoption text fails the import: the message names the error and the
                // detail names sheet row 1 and the column.
                sheet.getRow(1).getCell(title.getColumnIndex()).setCellValue("也许");
            }
        }
        out.reset();
        book.write(out);
        Store.get().files.put("upload/quotes.xlsx", out.toByteArray());
        ((Toolbar) view.getControl("tbmain")).upload("barimport", "upload/quotes.xlsx");
        assertEquals("[导入确认报价信息错误。] [第1行“采纳结果”为非法数据。\n]",
                view.getMessages("message") + " " + view.getDetails("message"));

        DynamicObject other = f.inquiry("INQ-2", "U", "B", -1);
        f.quote(other, f.supA, "10", "11.3");
        ((TreeView) view.getControl("treeviewap")).clickNode("INQ-2");
        view.invokeOperation("myexport");
        // INQ-2 has only supplier 甲, so column 14 now holds the hisminprice title: columns after
        // the supplier columns shift left.
        assertEquals(Arrays.asList("甲", "hisminprice"), CompareToolFixture.sheet(view.getPageCache().get(ExcelUtil.EXPORT_URL)).get(0).subList(13, 15));
    }

    @Test
    void hyperlinksOpenQuoteCompareBillOrOrder() {
        DynamicObject history = f.history(f.org, f.supA, "110", 20);
        DynamicObject order = f.order("105");
        FormView view = f.open();
        ((EntryGrid) view.getControl("quote_entry")).clickHyperLink("billno2", 1);
        ((EntryGrid) view.getControl("quote_entry")).clickHyperLink("lastwinprice2", 1);
        ((EntryGrid) view.getControl("recentprice_entry")).clickHyperLink("billno3", 0);
        ((EntryGrid) view.getControl("quohead_entry")).clickHyperLink("billno4", 0);
        ((EntryGrid) view.getControl("inquiry_entry")).clickHyperLink("lastcompareprice", 0);
        assertEquals(Arrays.asList("sou_quote " + f.quoteA.getPkValue(), "sou_compare " + history.getPkValue(),
                "pur_order " + order.getPkValue(), "sou_quote " + f.quoteB.getPkValue(),
                "sou_compare " + history.getPkValue()), view.getShownForms().stream()
                .map(s -> s.getFormShowParameter().getFormId() + " " + s.getModel().getDataEntity().getPkValue())
                .collect(Collectors.toList()));
    }
}
