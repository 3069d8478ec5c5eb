package kd.scm.sou.formplugin;

import java.util.*;
import org.junit.jupiter.api.Test;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ScratchTest {
    @Test
    void a05() {
        CompareToolFixture f = new CompareToolFixture();
        if (Boolean.getBoolean("noorg")) { f.inquiry.set("org", null); CompareToolFixture.save(f.inquiry); }
        DynamicObject inq0 = f.inquiry("INQ-0", "T", "C", -30);
        DynamicObject cmp = CompareToolFixture.obj("sou_compare", "billno", "CMP-0", "inquiryno", "INQ-0", "billstatus", "C", "org", f.org,
            "curr", f.curr, "billdate", new Date(System.currentTimeMillis() - 20 * 86400000L));
        CompareToolFixture.set(cmp.getDynamicObjectCollection("materialentry").addNew(), "material", f.material, "supplier", f.supA,
            "taxprice", new java.math.BigDecimal("110"), "exrate", java.math.BigDecimal.ONE, "quotecurr", f.curr);
        CompareToolFixture.save(cmp);
        FormView view = f.open();
        kd.bos.entity.datamodel.IDataModel m = view.getModel();
        System.out.println("REF " + m.getValue("hisminprice", 0) + " " + m.getValue("lastcompareprice", 0) + " " + m.getValue("lastcompareid", 0) + " cmp " + cmp.getPkValue());
        for (DynamicObject q : m.getEntryEntity("inquiry_entry").get(0).getDynamicObjectCollection("quote_entry"))
            System.out.println("WIN " + q.getDynamicObject("supplier2").getString("name") + " " + q.get("lastwinprice2") + " " + q.get("lastwinbillid2"));
        System.out.println("MSG " + view.getMessages());
        System.out.println("CMPH " + m.getEntryEntity("compareprice_entry"));
    }

    @Test
    void a07() {
        CompareToolFixture f = new CompareToolFixture();
        FormView view = f.open();
        kd.bos.entity.datamodel.IDataModel m = view.getModel();
        m.setValue("result2", "1", 1);
        DynamicObject a = m.getEntryRowEntity("quote_entry", 1);
        System.out.println("A " + a);
        System.out.println("HEADS " + m.getEntryEntity("quohead_entry"));
        m.setValue("cfmtaxprice2", new java.math.BigDecimal("100"), 1);
        System.out.println("A2 " + a);
        System.out.println("HEADS2 " + m.getEntryEntity("quohead_entry"));
        m.setValue("result2", "2", 0);
        System.out.println("B " + m.getEntryRowEntity("quote_entry", 0));
        System.out.println("HEADS3 " + m.getEntryEntity("quohead_entry"));
    }

    @Test
    void a29() {
        CompareToolFixture f = new CompareToolFixture();
        f.curr.set("priceprecision", 4); CompareToolFixture.save(f.curr);
        f.inquiry.set("taxtype", "2"); CompareToolFixture.save(f.inquiry);
        FormView view = f.open();
        kd.bos.entity.datamodel.IDataModel m = view.getModel();
        System.out.println("TT " + m.getValue("taxtype"));
        m.setValue("cfmprice2", new java.math.BigDecimal("10.1234"), 0);
        System.out.println("B " + m.getEntryRowEntity("quote_entry", 0));
    }

    @Test
    void a08() {
        CompareToolFixture f = new CompareToolFixture();
        if (Boolean.getBoolean("ladder")) { f.inquiry.set("openladder", "1"); CompareToolFixture.save(f.inquiry); }
        FormView view = f.open();
        kd.bos.entity.datamodel.IDataModel m = view.getModel();
        if (Boolean.getBoolean("ladder")) {
            m.setValue("ladderinfo2_tag", "[{\"qtyFrom\":0,\"price\":100,\"taxPrice\":120}]", 0);
            m.setValue("ladderinfo2_tag", "[{\"qtyFrom\":0,\"price\":100,\"taxPrice\":120}]", 1);
        }
        kd.bos.form.control.EntryGrid g = view.getControl("inquiry_entry");
        view.invokeOperation("allbilladopt");
        System.out.println("MSG0 " + view.getMessages() + " " + view.getShownForms().size());
        g.select(0);
        view.invokeOperation("allbilladopt");
        FormView d = view.getLastShownForm();
        System.out.println("DLG " + d.getFormShowParameter().getFormId() + " " + d.getFormShowParameter().getCustomParams());
        Map<String, Object> r = new HashMap<>();
        r.put("supplierWindRateMap", "{\"" + f.supA.getPkValue() + "\":\"60\",\"" + f.supB.getPkValue() + "\":\"40\"}");
        d.returnDataToParent(r);
        d.close();
        for (DynamicObject q : m.getEntryEntity("inquiry_entry").get(0).getDynamicObjectCollection("quote_entry"))
            System.out.println("Q " + q.getString("billno2") + " r=" + q.get("result2") + " qty=" + q.get("cfmqty2") + " p=" + q.get("cfmprice2") + " tp=" + q.get("cfmtaxprice2") + " amt=" + q.get("cfmamount2")+ " tamt=" + q.get("cfmtaxamount2") + " base=" + q.get("cfmbaseqty2"));
        System.out.println("HEADS " + m.getEntryEntity("quohead_entry"));
        System.out.println("MSG " + view.getMessages());
    }

    @Test
    void a11() {
        CompareToolFixture f = new CompareToolFixture();
        FormView view = f.open();
        view.invokeOperation("tocompare");
        System.out.println("MSG " + view.getMessages());
        FormView c = view.getLastShownForm();
        System.out.println("SHOWN " + (c == null ? null : c.getFormShowParameter().getFormId() + " " + c.getModel().getDataEntity()));
        for (DynamicObject o : kd.bos.host.Store.get().all("sou_compare")) System.out.println("CMP " + o);
        for (DynamicObject o : kd.bos.host.Store.get().all("sou_quote")) System.out.println("QUO " + o.getString("billno") + " " + o.getDynamicObjectCollection("materialentry").get(0).get("sumcompareqty"));
        System.out.println("OPS " + kd.bos.host.Store.get().operations);
        System.out.println("TOOL " + view.getModel().getValue("inquiryno") + " " + view.getModel().getEntryRowCount("inquiry_entry"));
    }

    @Test
    void a09() {
        CompareToolFixture f = new CompareToolFixture();
        FormView view = f.open();
        kd.bos.entity.datamodel.IDataModel m = view.getModel();
        view.invokeOperation("adoptallsupplier");
        System.out.println("CONF " + view.getMessages("confirm"));
        view.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        for (DynamicObject q : m.getEntryEntity("inquiry_entry").get(0).getDynamicObjectCollection("quote_entry"))
            System.out.println("Q " + q.getString("billno2") + " r=" + q.get("result2") + " qty=" + q.get("cfmqty2") + " p=" + q.get("cfmprice2") + " tp=" + q.get("cfmtaxprice2") + " amt=" + q.get("cfmamount2")+ " base=" + q.get("cfmbaseqty2"));
        System.out.println("HEADS " + m.getEntryEntity("quohead_entry"));
        view.invokeOperation("adoptselectamount");
        for (DynamicObject q : m.getEntryEntity("inquiry_entry").get(0).getDynamicObjectCollection("quote_entry"))
            System.out.println("Q2 " + q.getString("billno2") + " r=" + q.get("result2") + " qty=" + q.get("cfmqty2") + " p=" + q.get("cfmprice2") + " tp=" + q.get("cfmtaxprice2") + " amt=" + q.get("cfmamount2")+ " base=" + q.get("cfmbaseqty2"));
        System.out.println("MSG " + view.getMessages());
    }

    @Test
    void a10() {
        CompareToolFixture f = new CompareToolFixture();
        DynamicObject supC = CompareToolFixture.save(CompareToolFixture.obj("bd_supplier", "name", "丙"));
        f.quote(f.inquiry, supC, "85", "110");
        FormView view = f.open();
        kd.bos.entity.datamodel.IDataModel m = view.getModel();
        for (String op : new String[]{"adoptprice", "adopttaxprice"}) {
        view.invokeOperation(op);
        for (DynamicObject q : m.getEntryEntity("inquiry_entry").get(0).getDynamicObjectCollection("quote_entry"))
            System.out.println(op + " " + q.getString("billno2") + " r=" + q.get("result2"));
        }
        TreeView tree = view.getControl("treeviewap");
        System.out.println("TREE " + tree.getNodes().size());
        view.invokeOperation("comparedetail");
        System.out.println("DET " + view.getLastShownForm().getFormShowParameter().getFormId() + view.getLastShownForm().getFormShowParameter().getCustomParams());
    }

    @Test
    void a06() {
        CompareToolFixture f = new CompareToolFixture();
        DynamicObject inq0 = f.inquiry("INQ-0", "T", "C", -30);
        DynamicObject cmp = CompareToolFixture.obj("sou_compare", "billno", "CMP-0", "inquiryno", "INQ-0", "billstatus", "C", "org", f.org,
            "curr", f.curr, "billdate", new Date(System.currentTimeMillis() - 20 * 86400000L));
        CompareToolFixture.set(cmp.getDynamicObjectCollection("materialentry").addNew(), "material", f.material, "supplier", f.supA,
            "taxprice", new java.math.BigDecimal("110"), "exrate", java.math.BigDecimal.ONE, "quotecurr", f.curr);
        CompareToolFixture.save(cmp);
        DynamicObject po = CompareToolFixture.obj("pur_order", "billno", "PO-1", "billstatus", "C", "supplier", f.supB, "billdate", new Date());
        CompareToolFixture.set(po.getDynamicObjectCollection("billentry").addNew(), "material", f.material, "taxprice", new java.math.BigDecimal("105"));
        CompareToolFixture.save(po);
        FormView view = f.open();
        kd.bos.entity.datamodel.IDataModel m = view.getModel();
        System.out.println("REC0 " + m.getEntryEntity("recentprice_entry"));
        kd.bos.form.control.EntryGrid g = view.getControl("inquiry_entry");
        g.clickRow(0);
        System.out.println("CB " + view.getClientCallBacks() + " " + m.getEntryEntity("recentprice_entry").size());
        view.clientCallBack("clientCallRecentPriceBack");
        System.out.println("REC " + m.getEntryEntity("recentprice_entry"));
        System.out.println("CMPH " + m.getEntryEntity("compareprice_entry"));
        kd.bos.form.control.EntryGrid qg = view.getControl("quote_entry");

        qg.clickHyperLink("billno2", 1);
        qg.clickHyperLink("lastwinprice2", 1);
        kd.bos.form.control.EntryGrid rg = view.getControl("recentprice_entry");
        rg.clickHyperLink("billno3", 0);
        g.clickHyperLink("lastcompareprice", 0);
        for (FormView s2 : view.getShownForms()) System.out.println("OPEN " + s2.getFormShowParameter().getFormId() + " " + s2.getModel().getValue("billno") + " " + s2.getFormShowParameter().getStatus());
    }

    static void dump(byte[] b) throws Exception {
        org.apache.poi.ss.usermodel.Workbook w = org.apache.poi.ss.usermodel.WorkbookFactory.create(new java.io.ByteArrayInputStream(b));
        org.apache.poi.ss.usermodel.DataFormatter fm = new org.apache.poi.ss.usermodel.DataFormatter();
        for (org.apache.poi.ss.usermodel.Row r : w.getSheetAt(0)) { StringBuilder sb = new StringBuilder("ROW"); for (org.apache.poi.ss.usermodel.Cell c : r) sb.append(" | ").append(fm.formatCellValue(c)); System.out.println(sb); }
    }

    @Test
    void a13() throws Exception {
        CompareToolFixture f = new CompareToolFixture();
        FormView view = f.open();
        view.invokeOperation("myexport");
        String url = view.getPageCache().get(kd.scm.common.util.excel.ExcelUtil.EXPORT_URL);
        System.out.println("URL " + url + " " + view.getMessages());
        dump(kd.bos.host.Store.get().files.get(url));
        view.invokeOperation("quoexport");
        url = view.getPageCache().get(kd.scm.common.util.excel.ExcelUtil.EXPORT_URL);
        System.out.println("URL2 " + url + " " + view.getMessages());
        byte[] b = kd.bos.host.Store.get().files.get(url);
        dump(b);
        org.apache.poi.ss.usermodel.Workbook w = org.apache.poi.ss.usermodel.WorkbookFactory.create(new java.io.ByteArrayInputStream(b));
        org.apache.poi.ss.usermodel.Row head = w.getSheetAt(0).getRow(0);
        int col = -1, rcol = -1;
        for (org.apache.poi.ss.usermodel.Cell c : head) { if (c.getStringCellValue().endsWith("#cfmtaxprice2")) col = c.getColumnIndex(); if (c.getStringCellValue().endsWith("#result2")) rcol = c.getColumnIndex(); }
        w.getSheetAt(0).getRow(1).getCell(col).setCellValue("99");
        w.getSheetAt(0).getRow(2).getCell(rcol).setCellValue("不采纳");

        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(); w.write(out);
        kd.bos.host.Store.get().files.put("up/x.xlsx", out.toByteArray());
        kd.bos.form.control.Toolbar tb = view.getControl("tbmain");
        tb.upload("barimport", "up/x.xlsx");
        System.out.println("MSG " + view.getMessages());
        for (DynamicObject q : view.getModel().getEntryEntity("inquiry_entry").get(0).getDynamicObjectCollection("quote_entry"))
            System.out.println("Q " + q.getString("billno2") + " r=" + q.get("result2") + " qty=" + q.get("cfmqty2") + " p=" + q.get("cfmprice2") + " tp=" + q.get("cfmtaxprice2") + " amt=" + q.get("cfmamount2")+ " tamt=" + q.get("cfmtaxamount2") + " rate=" + q.get("cfmtaxrate2"));
    }

    @Test
    void a30() throws Exception {
        CompareToolFixture f = new CompareToolFixture();
        DynamicObject inq2 = f.inquiry("INQ-2", "U", "B", -1);
        f.quote(inq2, f.supA, "10", "11.3");
        FormView view = f.open();
        TreeView tree = view.getControl("treeviewap");
        tree.clickNode("INQ-2");
        System.out.println("NO " + view.getModel().getValue("inquiryno"));
        view.invokeOperation("myexport");
        dump(kd.bos.host.Store.get().files.get(view.getPageCache().get(kd.scm.common.util.excel.ExcelUtil.EXPORT_URL)));
    }

    @Test
    void a23() {
        CompareToolFixture f = new CompareToolFixture();
        f.inquiry("INQ-0", "T", "B", -5);
        FormView view = f.open();
        TreeView tree = view.getControl("treeviewap");
        view.invokeOperation("conditionquery");
        FormView q = view.getLastShownForm();
        Map<String, Object> r = new HashMap<>();
        r.put("enddate", kd.scm.common.util.DateUtil.date2str(new Date(System.currentTimeMillis() - 3 * 86400000L), null));
        q.returnDataToParent(r);
        q.close();
        for (Object n : tree.getNodes()) System.out.println("END " + ((kd.bos.entity.tree.TreeNode) n).getId());
    }

    @Test
    void a02() {
        CompareToolFixture f = new CompareToolFixture();
        DynamicObject inq2 = f.inquiry("INQ-2", "U", "A", -1);
        inq2.set("opentype", "1");
        inq2.getDynamicObjectCollection("entryentity").addNew().set("supplier", f.supA);
        CompareToolFixture.save(inq2);
        DynamicObject q2 = f.quote(inq2, f.supA, "10", "11.3");
        FormView view = f.open();
        TreeView tree = view.getControl("treeviewap");
        System.out.println("TREE " + tree.getNodes().size() + " " + tree.getFocusNode().getId());
        view.invokeOperation("conditionquery");
        FormView q = view.getLastShownForm();
        System.out.println("SHOWN " + q.getFormShowParameter().getFormId());
        Map<String, Object> r = new HashMap<>();
        r.put("inquirytitle", "U");
        q.returnDataToParent(r);
        q.close();
        for (Object n : tree.getNodes()) System.out.println("NODE " + ((kd.bos.entity.tree.TreeNode) n).getId());
        System.out.println("MSG " + view.getMessages());
        System.out.println("INQ2 " + BusinessDataServiceHelper.loadSingle(inq2.getPkValue(), "sou_inquiry").get("bizstatus"));
        System.out.println("Q2 " + BusinessDataServiceHelper.loadSingle(q2.getPkValue(), "sou_quote").get("bizstatus"));
        System.out.println("HEAD " + view.getModel().getValue("inquiryno"));
        view.invokeOperation("conditionquery");
        q = view.getLastShownForm();
        q.returnDataToParent(new HashMap<>());
        q.close();
        for (Object n : tree.getNodes()) System.out.println("NODE2 " + ((kd.bos.entity.tree.TreeNode) n).getId());
        tree.clickNode("INQ-1");
        System.out.println("HEAD3 " + view.getModel().getValue("inquiryno") + " " + view.getModel().getEntryRowCount("inquiry_entry"));
        tree.clickNode("0");
        System.out.println("HEAD4 " + view.getModel().getValue("inquiryno") + " " + view.getModel().getEntryRowCount("inquiry_entry"));
    }
}
