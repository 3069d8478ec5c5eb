/*
 * Seeds base data and bid bills for the bid tests. The constructor resets the store and saves two
 * suppliers, two materials and a currency. cfm then builds a bid bill and a confirmation sharing
 * its id, with two material lines, two enrolled suppliers and a quote history in whole-bill mode
 * "1" or per-line mode "2". The set helper turns Integer values into BigDecimal, and assertDec
 * compares decimals by value.
 */
package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Base data and bid bills seeded through the platform's save calls, for the bid tests. */
public class Seed {
    public final DynamicObject supA, supB, mat1, mat2, cur;

    public Seed() {
        Store.reset();
        // Only supA references this status, so the two suppliers differ in supplier_status.
        DynamicObject potential = save(obj("bd_supplierstatus", "number", "QZGYS"));
        // Each supplier gets its own saved bizpartner.
        supA = save(obj("bd_supplier", "name", "A", "bizpartner", save(obj("bd_bizpartner")), "supplier_status", potential));
        supB = save(obj("bd_supplier", "name", "B", "bizpartner", save(obj("bd_bizpartner"))));
        mat1 = save(obj("bd_material", "name", "M1"));
        mat2 = save(obj("bd_material", "name", "M2"));
        // The precisions are set straight on the object, not through set, so they stay Integer
        // values.
        cur = obj("bd_currency");
        cur.set("amtprecision", 2);
        cur.set("priceprecision", 2);
        save(cur);
    }

    public static DynamicObject obj(String entity, Object... kv) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    public static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            // Any Integer becomes a BigDecimal, for example 2260 becomes 2260. Long and other
            // types pass through unchanged.
            o.set((String) kv[i], kv[i + 1] instanceof Integer ? new BigDecimal(kv[i + 1].toString()) : kv[i + 1]);
        }
        return o;
    }

    public static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
        return set(bill.getDynamicObjectCollection(entry).addNew(), kv);
    }

    public static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    public static Date ago(int minutes) {
        // Minutes back from now. ago(5) is five minutes in the past.
        return new Date(System.currentTimeMillis() - minutes * 60000L);
    }

    public static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    public static void assertDec(String expected, Object actual) {
        // compareTo ignores scale, so "2260" matches 2260.00. A null actual throws
        // NullPointerException.
        assertEquals(0, dec(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    public static DynamicObject reload(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    public static FormView open(String formId, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormHost.open(p);
    }

    /**
     * A bid bill and its confirmation (same id) in evaluation: M1 10 × 113 and M2 5 × 226 from requisition 777.
     * Whole bill ("1"): A quoted 2300 then 2260, B 2034. Per line ("2"): A quoted M1 110 and M2 172 then 165, B M1 100.
     */
    public DynamicObject cfm(String quotemode) {
        // The bid bill is saved first so the confirmation can take its primary key as its own id.
        DynamicObject bid = save(obj("sou_bidbill", "billno", "JJ1", "quotemode", quotemode, "bidstatus", "D", "org", save(obj("bos_org")),
                "curr", cur, "sumtaxamount", 2260));
        DynamicObject cfm = obj("sou_bidbillcfm", "id", bid.getPkValue(), "billno", "JJ1", "name", "P1", "bidstatus", "D",
                "billstatus", "C", "quotemode", quotemode, "taxtype", "1", "quotationtrend", "2", "curr", cur,
                "sumtaxamount", 2260, "creator", save(obj("bos_user", "name", "U")));
        for (DynamicObject mat : new DynamicObject[]{mat1, mat2}) {
            // Integer division gives M1 a price of 100 and a tax price of 113, and M2 200 and 226.
            // Each line's tax amount is 1130, so the two lines sum to the header's 2260.
            int qty = mat == mat1 ? 10 : 5;
            row(cfm, "entryentity", "material", mat, "materialnametext", mat.getString("name"), "qty", qty,
                    "price", 1000 / qty, "taxprice", 1130 / qty, "taxamount", 1130, "taxrate", 13,
                    "srcbilltype", "pm_purapplybill", "srcbillid", "777");
        }
        // Each enrolled supplier row gets its own saved user.
        row(cfm, "entryentity1", "entrysupplier", supA, "supenroll", save(obj("bos_user")));
        row(cfm, "entryentity1", "entrysupplier", supB, "supenroll", save(obj("bos_user")));
        // quote reads the saved material lines' ids, so the confirmation is saved before any quote
        // is added.
        save(cfm);
        if ("1".equals(quotemode)) {
            // Whole-bill quotes carry no material and a tax price of 0. A's 2300 is 9 minutes old
            // and its 2260 is 5 minutes old, so 2260 is A's latest quote. B's 2034 is 3 minutes
            // old.
            quote(cfm, supA, null, 0, 2300, 9, "1.1.1.1");
            quote(cfm, supA, null, 0, 2260, 5, "1.1.1.1");
            quote(cfm, supB, null, 0, 2034, 3, "2.2.2.2");
        } else {
            // Amounts are tax price × quantity: 110 × 10 = 1100, 172 × 5 = 860, 100 × 10 = 1000
            // and 165 × 5 = 825. A's M2 quote of 165 at 4 minutes follows its 172 at 9 minutes.
            quote(cfm, supA, mat1, 110, 1100, 5, "1.1.1.1");
            quote(cfm, supA, mat2, 172, 860, 9, "1.1.1.1");
            quote(cfm, supB, mat1, 100, 1000, 3, "2.2.2.2");
            quote(cfm, supA, mat2, 165, 825, 4, "1.1.1.1");
        }
        return save(cfm);
    }

    private void quote(DynamicObject cfm, DynamicObject sup, DynamicObject mat, int taxPrice, int amount, int minutesAgo,
            String ip) {
        // Whole-bill quotes get an empty row id. Per-line quotes point at row 0 for M1 and row 1
        // for M2.
        String rowId = mat == null ? "" : cfm.getDynamicObjectCollection("entryentity").get(mat == mat1 ? 0 : 1).getString("id");
        // The price uses integer division and truncates. For example, 110 × 100 / 113 = 97 and 165
        // × 100 / 113 = 146.
        row(cfm, "entryentity2", "quotesupplier", sup, "materialrowid", rowId, "quotematerial", mat, "quotetaxprice", taxPrice,
                "quoteprice", taxPrice * 100 / 113, "quoteamount", amount, "quotedate", ago(minutesAgo), "ipaddress", ip);
    }
}
