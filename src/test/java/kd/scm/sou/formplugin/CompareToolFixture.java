/*
 * Builds a compare-tool scenario in the host store. The constructor resets the store and saves the
 * base data, then an inquiry with one line and one quote from each supplier. Each object
 * references objects saved before it, so the order of those steps matters. The fields are public
 * so tests can assert on them or seed more data. The other methods add history compare bills or a
 * purchase order, open the compare tool on the inquiry, and read its quote rows or an exported
 * sheet.
 */
package kd.scm.sou.formplugin;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** An inquiry INQ-1 of ten pieces of one material, quoted by A (113 with tax) and B (101.7), in one currency. */
public class CompareToolFixture {
    /**
     * Public and mutable so tests can use them in assertions and further seeding.
     */
    public DynamicObject curr;
    public DynamicObject org;
    public DynamicObject material;
    public DynamicObject unit;
    public DynamicObject rate;
    public DynamicObject supA;
    public DynamicObject supB;
    public DynamicObject inquiry;
    public DynamicObject quoteA;
    public DynamicObject quoteB;

    public CompareToolFixture() {
        // Resetting first means lookups by bill number such as INQ-1 see only this fixture's data.
        Store.reset();
        curr = save(obj("bd_currency", "number", "CNY", "name", "人民币", "priceprecision", 2, "amtprecision", 2));
        org = save(obj("bos_org", "name", "采购部", "fispurchase", true));
        material = save(obj("bd_material", "number", "M1", "name", "钢板"));
        unit = save(obj("bd_measureunits", "name", "个", "precision", 0));
        rate = save(obj("bd_taxrate", "taxrate", new BigDecimal("13")));
        supA = save(obj("bd_supplier", "name", "甲"));
        supB = save(obj("bd_supplier", "name", "乙"));
        // Bizstatus "B" with endDays -1 gives an inquiry that ended one day ago.
        inquiry = inquiry("INQ-1", "T", "B", -1);
        // A's price 100 and tax price 113 give sumamount 1000 and sumtaxamount 1130. B's 90 and
        // 101.7 give 900 and 1017.
        quoteA = quote(inquiry, supA, "100", "113");
        quoteB = quote(inquiry, supB, "90", "101.7");
    }

    public static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * kv alternates field names and values. An odd length throws ArrayIndexOutOfBoundsException,
     * and a non-String name throws ClassCastException.
     */
    public static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        return set(o, kv);
    }

    public static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            // Values are set as given, with no number conversion.
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** An audited inquiry with one opened line, ended the given days from now. */
    public DynamicObject inquiry(String billno, String title, String bizstatus, int endDays) {
        // The end date is now plus endDays × 86400000 ms, so a negative endDays puts it in the
        // past. The single line has status "B" and quantity 10.
        DynamicObject bill = obj("sou_inquiry", "billno", billno, "billstatus", "C", "bizstatus", bizstatus,
                "org", org, "curr", curr, "taxtype", "1", "adoptrule", "1", "inquirytitle", title, "supscope", "1",
                "billdate", new Date(), "enddate", new Date(System.currentTimeMillis() + endDays * 86400000L));
        set(bill.getDynamicObjectCollection("materialentry").addNew(), "material", material, "unit", unit,
                "qty", new BigDecimal("10"), "entrybizstatus", "B");
        // Quotes read the line's id and primary key, so the inquiry is saved before any quote is
        // built.
        return save(bill);
    }

    /** An audited quote of the inquiry's line: ten pieces at the prices given, rate 13%. */
    public DynamicObject quote(DynamicObject inq, DynamicObject supplier, String price, String taxPrice) {
        BigDecimal qty = new BigDecimal("10");
        // The bill number comes from the supplier's name, so two quotes from the same supplier
        // share one number.
        DynamicObject bill = obj("sou_quote", "billno", "Q-" + supplier.getString("name"), "inquiryno",
                inq.getString("billno"), "supplier", supplier, "curr", curr, "billstatus", "C", "origin", "1",
                "auditdate", new Date(), "sumamount", new BigDecimal(price).multiply(qty),
                "sumtaxamount", new BigDecimal(taxPrice).multiply(qty));
        // A quote built here always covers the inquiry's first line.
        return quoteLine(bill, inq, inq.getDynamicObjectCollection("materialentry").get(0), price, taxPrice);
    }

    /** Adds a quote line of ten pieces for an inquiry line at the prices given, rate 13%, and saves the quote. */
    public DynamicObject quoteLine(DynamicObject bill, DynamicObject inq, DynamicObject line, String price, String taxPrice) {
        BigDecimal qty = new BigDecimal("10");
        // Example: price "90" and tax price "101.7" give amount 900, tax amount 1017 and tax 117.
        BigDecimal amount = new BigDecimal(price).multiply(qty);
        BigDecimal taxAmount = new BigDecimal(taxPrice).multiply(qty);
        set(bill.getDynamicObjectCollection("materialentry").addNew(), "material", line.get("material"), "unit", unit,
                "basicunit", unit, "qty", qty, "basicqty", qty, "price", new BigDecimal(price),
                "taxprice", new BigDecimal(taxPrice), "taxrate", new BigDecimal("13"), "taxrateid", rate,
                "amount", amount, "taxamount", taxAmount, "tax", taxAmount.subtract(amount), "quotecurr", curr,
                "exrate", BigDecimal.ONE, "entryquotation", "0", "srcentryid", line.getString("id"),
                "entrystatus", "A", "inquiryid", inq.getPkValue(), "inquiryentryid", line.getPkValue());
        // The whole bill is saved each time, so adding a second line to a saved quote saves it
        // again.
        return save(bill);
    }

    /** An audited compare bill of an ended inquiry, days ago, awarding the material to a supplier at a tax price. */
    public DynamicObject history(DynamicObject compareOrg, DynamicObject supplier, String taxPrice, int daysAgo) {
        // daysAgo 30 gives inquiry INQ-H30 in status "C", which ended 30 days ago, and compare
        // bill CMP-30 dated 30 days back. Two calls with the same daysAgo give duplicate bill
        // numbers.
        DynamicObject old = inquiry("INQ-H" + daysAgo, "H", "C", -daysAgo);
        DynamicObject bill = obj("sou_compare", "billno", "CMP-" + daysAgo, "inquiryno", old.getString("billno"),
                "billstatus", "C", "org", compareOrg, "curr", curr,
                "billdate", new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        set(bill.getDynamicObjectCollection("materialentry").addNew(), "material", material, "supplier", supplier,
                "taxprice", new BigDecimal(taxPrice), "exrate", BigDecimal.ONE, "quotecurr", curr);
        return save(bill);
    }

    /** An audited purchase order of the material from supplier B today. */
    public DynamicObject order(String taxPrice) {
        // The supplier is always B and the bill number always PO-1.
        DynamicObject bill = obj("pur_order", "billno", "PO-1", "billstatus", "C", "supplier", supB, "billdate", new Date());
        set(bill.getDynamicObjectCollection("billentry").addNew(), "material", material, "taxprice", new BigDecimal(taxPrice));
        return save(bill);
    }

    /** The cells' texts of the first sheet of a workbook in the host file store. */
    public static List<List<String>> sheet(String url) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        // The bytes come from the store's file map by url. An unknown url yields null, which the
        // ByteArrayInputStream constructor rejects with NullPointerException.
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(Store.get().files.get(url)))) {
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // DataFormatter yields each cell's displayed text. Row iteration covers only cells
                // that exist, so a missing cell shifts later texts left.
                row.forEach(c -> cells.add(new DataFormatter().formatCellValue(c)));
                rows.add(cells);
            }
        }
        return rows;
    }

    /** The quote rows of the tool's first inquiry row. */
    public static DynamicObjectCollection quoteRows(FormView view) {
        // Only the first inquiry row is read. The call fails if the tool shows no rows.
        return view.getModel().getEntryEntity("inquiry_entry").get(0).getDynamicObjectCollection("quote_entry");
    }

    /** The compare tool opened from the inquiry, as the inquiry's compare button opens it. */
    public FormView open() {
        // Both the inquiry's primary key and its bill number are passed to the tool.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sou_comparetool");
        p.setCustomParam("inquiryBillId", inquiry.getPkValue());
        p.setCustomParam("inquiryno", inquiry.getString("billno"));
        return FormHost.open(p);
    }
}
