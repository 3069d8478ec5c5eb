/*
 * Tests exporting and importing quote lines through Excel. seed() saves a currency with price
 * precision 2, an entry import template for sou_quote that marks taxprice, price and taxrateid as
 * importable, and a quote with three quantity-10 lines whose newest rounds are 1, 2 and 2.
 * export() clicks exportdata and reads the workbook back from the store by the path the plugin put
 * in the page cache. cell() finds a column by its "${key}" header ending. upload() writes the
 * sheet back to the store and triggers importdata, so each test edits the exported file and sends
 * it back.
 */
package kd.scm.sou.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.*;

import org.apache.poi.ss.usermodel.*;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.excel.ExcelUtil;

class SouQuoteImportEditTest {
    private DynamicObject quote;

    @BeforeEach
    void seed() {
        Store.reset();
        DynamicObject cny = obj("bd_currency");
        cny.set("priceprecision", 2);
        save(cny);
        DynamicObject template = obj("bos_importentry_template");
        template.set("templatetype", "IMPT_ENTRY");
        template.set("bizobject", "sou_quote");
        for (String field : new String[]{"taxprice", "price", "taxrateid"}) {
            DynamicObject row = template.getDynamicObjectCollection("treeentryentity").addNew();
            row.set("entitynumber", field);
            row.set("isimport", true);
        }
        save(template);
        quote = obj("sou_quote");
        quote.set("taxtype", "1");
        quote.set("billdate", new Date());
        for (String turns : new String[]{"1", "2", "2"}) {
            DynamicObject line = quote.getDynamicObjectCollection("materialentry").addNew();
            line.set("qty", BigDecimal.TEN);
            line.set("quotecurr", cny);
            line.set("newestturns", turns);
        }
        save(quote);
    }

    private static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private FormView open() {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("sou_quote");
        param.setPkId(quote.getPkValue());
        return FormHost.open(param);
    }

    /**
     * Needs exportdata to have stored the file under the path held in the page cache at
     * ExcelUtil.EXPORT_URL; the first sheet is used.
     */
    private static Sheet export(FormView view) throws IOException {
        view.clickItem("tbmain", "exportdata", null);
        byte[] file = Store.get().files.get(view.getPageCache().get(ExcelUtil.EXPORT_URL));
        return new XSSFWorkbook(new ByteArrayInputStream(file)).getSheetAt(0);
    }

    /**
     * DataFormatter returns each cell's text as shown, so values compare as strings; only cells
     * that exist are visited.
     */
    private static List<String> row(Sheet sheet, int index) {
        List<String> cells = new ArrayList<>();
        sheet.getRow(index).forEach(c -> cells.add(new DataFormatter().formatCellValue(c)));
        return cells;
    }

    /**
     * Finds the column whose header ends with ${key} and creates the row or cell when absent, so
     * new rows can be written. Returns null when no header matches.
     */
    private static Cell cell(Sheet sheet, int row, String key) {
        List<String> header = row(sheet, 0);
        for (int i = 0; i < header.size(); i++) {
            if (header.get(i).endsWith("${" + key + "}")) {
                Row r = sheet.getRow(row) == null ? sheet.createRow(row) : sheet.getRow(row);
                return r.getCell(i) == null ? r.createCell(i) : r.getCell(i);
            }
        }
        return null;
    }

    /**
     * Writes the whole workbook to tempfile/in.xlsx in the store, then uploads that path through
     * the importdata item.
     */
    private static void upload(FormView view, Sheet sheet) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sheet.getWorkbook().write(out);
        Store.get().files.put("tempfile/in.xlsx", out.toByteArray());
        ((Toolbar) view.getControl("tbmain")).upload("importdata", "tempfile/in.xlsx");
    }

    @Test
    void theExportHasTheEntryIdAndModelColumnsAndStarsTheRequiredPrice() throws IOException {
        DynamicObject material = obj("bd_material");
        material.set("modelnum", "X-1");
        quote.getDynamicObjectCollection("materialentry").get(0).set("material", save(material));
        save(quote);

        Sheet sheet = export(open());

        String header = row(sheet, 0).toString();
        // The material column comes first and the required tax price is starred. The entry id and
        // model columns come last, and neither amount column is exported.
        assertTrue(header.startsWith("[物料${material}") && header.contains("*含税单价${taxprice}"), header);
        assertTrue(header.endsWith("*(勿改勿删)报价单分录ID${entryid}, 规格型号${materialmodel}]"), header);
        assertFalse(header.contains("${amount}") || header.contains("${taxamount}"), header);
        assertEquals(quote.getDynamicObjectCollection("materialentry").get(0).getString("id"),
                cell(sheet, 1, "entryid").getStringCellValue());
        assertEquals("X-1", cell(sheet, 1, "materialmodel").getStringCellValue());
        // The quote currency header carries a cell comment with an input hint.
        assertEquals("请输入币别编码，示例：CNY/USD/HKD。", cell(sheet, 0, "quotecurr").getCellComment().getString().getString());
    }

    @Test
    void anImportFillsTheLinesOfTheNewestRoundAndRecalculatesThem() throws IOException {
        // An enabled tax rate of 13, active since the epoch, so the 13 typed into the sheet
        // resolves to this record.
        DynamicObject rate = obj("bd_taxrate");
        rate.set("taxrate", new BigDecimal("13"));
        rate.set("enable", "1");
        rate.set("activedate", new Date(0L));
        save(rate);
        FormView view = open();
        Sheet sheet = export(view);
        // Sheet rows 1 to 3 get prices 9, 11.3 and -1 with tax rate 13. Row 4 reuses row 3's entry
        // id with 12.345.
        for (int row = 1; row <= 3; row++) {
            cell(sheet, row, "taxprice").setCellValue(new String[]{"9", "11.3", "-1"}[row - 1]);
            cell(sheet, row, "taxrateid").setCellValue("13");
        }
        cell(sheet, 4, "entryid").setCellValue(cell(sheet, 3, "entryid").getStringCellValue());
        cell(sheet, 4, "taxprice").setCellValue("12.345");

        upload(view, sheet);

        assertEquals(3, view.getModel().getEntryRowCount("materialentry"));
        DynamicObject imported = view.getModel().getEntryRowEntity("materialentry", 1);
        assertEquals(rate.getPkValue(), imported.getDynamicObject("taxrateid").getPkValue());
        assertEquals("10.00 113.00", imported.getString("price") + " " + imported.getString("taxamount"));
        assertEquals("", view.getModel().getEntryRowEntity("materialentry", 0).getString("taxprice")
                + view.getModel().getEntryRowEntity("materialentry", 2).getString("taxprice"));
        assertEquals("引入成功1行。以下数据未引入：\n第2行：没有找到匹配的分录。\n第4行：属性“含税单价”不能为负数。\n"
                + "第5行：属性“含税单价”不能超过2位小数。\n", view.getMessages("message").get(0));
    }

    @Test
    void anImportIsRefusedWhileLadderPricesAreOn() throws IOException {
        quote.set("openladder", "1");
        save(quote);
        FormView view = open();
        Sheet sheet = export(view);
        cell(sheet, 2, "taxprice").setCellValue("11.3");

        upload(view, sheet);

        assertEquals("当前报价单启用阶梯价，不允许引入报价信息。", view.getMessages("tip").get(0));
        assertEquals(0, view.getModel().getEntryRowEntity("materialentry", 1).getBigDecimal("taxprice").signum());
    }
}
