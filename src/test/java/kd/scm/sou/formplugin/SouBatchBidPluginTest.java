/*
 * Tests the batch award dialog sou_batchbid. Seeding saves bid bill JJ-1 with three quoting
 * suppliers whose totals are 100, 200 and 300. open passes the bill id, the totals and the
 * supplier ids as JSON, together with the award type. The tests check the listed rows, the
 * one-supplier rule of a whole award, and the even split and 100% total of multi-supplier rates,
 * reading the results from the JSON the dialog returns.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.edit.SouBidBillEditPluginTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SouBatchBidPluginTest {
    /**
     * A fixed quote date lets each row's date be compared exactly.
     */
    private final Date quoted = new Date(1700000000000L);
    /**
     * LinkedHashMap keeps the seeding order in both the totals JSON and the supplier id list.
     */
    private final Map<Long, BigDecimal> amounts = new LinkedHashMap<>();
    private DynamicObject bill;

    @BeforeEach
    void seed() {
        Store.reset();
        bill = BusinessDataServiceHelper.newDynamicObject("sou_bidbill");
        for (int i = 1; i <= 3; i++) {
            DynamicObject supplier = save("bd_supplier");
            // Totals are 100 × i, giving 100, 200 and 300.
            amounts.put(supplier.getLong("id"), new BigDecimal(100 * i));
            set(bill.getDynamicObjectCollection("quoentry").addNew(), "quotesupplier", supplier, "quotedate", quoted);
        }
        save(bill, "billno", "JJ-1");
    }

    /** The dialog as the bid tool opens it: the quoting suppliers and their totals as JSON. */
    private FormView open(String adoptType) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("sou_batchbid");
        param.setCustomParam("soubid", bill.getPkValue());
        param.setCustomParam("supplierQuoAmountMap", SerializationUtils.toJsonString(amounts));
        param.setCustomParam("quoSupplierIds", SerializationUtils.toJsonString(amounts.keySet()));
        param.setCustomParam("adoptsuppliertype", adoptType);
        return FormHost.open(param);
    }

    private static Map<?, ?> returned(FormView view) {
        // The return data holds supplierWindRateMap as a JSON string keyed by supplier id text,
        // which fastjson parses back into a map.
        return JSON.parseObject((String) ((Map<?, ?>) view.getReturnData()).get("supplierWindRateMap"));
    }

    @Test
    void listsEachQuotingSupplier() {
        FormView view = open("allbilladopt");
        assertEquals(3, view.getModel().getEntryEntity("entryentity").size());
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            assertEquals(quoted, row.getDate("quodate"));
            assertEquals(0, amounts.get(row.getLong("supplier_id")).compareTo(row.getBigDecimal("sumamount")));
        }
        assertEquals("JJ-1", view.getModel().getValue("billno"));
        // The rate column and auto-allocate are hidden for a whole award and shown for a
        // multi-supplier award, where the grid also allows multiple selection.
        assertFalse(view.isVisible("winrate") || view.isVisible("autoallocate"));
        FormView multi = open("adoptmultsupplier");
        assertTrue(multi.isVisible("winrate") && multi.isVisible("autoallocate"));
        assertEquals(Boolean.TRUE, multi.getControlMetadata("entryentity").get("ismul"));
    }

    @Test
    void aWholeAwardGoesToOneSupplier() {
        FormView view = open("allbilladopt");
        EntryGrid grid = view.getControl("entryentity");
        // Selecting two rows must give a message and leave the dialog open. Selecting one row then
        // awards that supplier 100.00 and closes the dialog.
        grid.select(0, 1);
        view.invokeOperation("ack");
        assertEquals("有且只能选择一条供应商。", last(view));
        assertFalse(view.isClosed());
        grid.select(1);
        view.invokeOperation("ack");
        // The supplier id is read as text to match the keys of the parsed JSON.
        String supplier = view.getModel().getEntryEntity("entryentity").get(1).getString("supplier_id");
        assertEquals("100.00", returned(view).get(supplier));
        assertTrue(view.isClosed());
    }

    @Test
    void ratesAreSplitAndMustMakeOneHundred() {
        FormView view = open("adoptmultsupplier");
        view.invokeOperation("autoallocate");
        // Auto-allocate without a selection only gives a message.
        assertEquals("请先选择供应商。", last(view));
        ((EntryGrid) view.getControl("entryentity")).select(0, 1, 2);
        view.invokeOperation("autoallocate");
        // 100 split three ways at two decimals gives 33.33 and 33.33, and the last row takes the
        // remainder, 33.34, so the total stays 100.
        assertEquals(Arrays.asList("33.33", "33.33", "33.34"), view.getModel().getEntryEntity("entryentity")
                .stream().map(r -> r.getBigDecimal("winrate").toPlainString()).collect(Collectors.toList()));

        // Row 2 at 50 gives 33.33 + 33.33 + 50 = 116.66, which is rejected. After the next two
        // edits the rates are 50, 0 and 50, totalling 100, and two entries come back for the three
        // selected rows.
        view.getModel().setValue("winrate", 50, 2);
        view.invokeOperation("ack");
        assertEquals("选中的供应商中标比例合计应等于100%。", last(view));
        view.getModel().setValue("winrate", 0, 1);
        view.getModel().setValue("winrate", 50, 0);
        view.invokeOperation("ack");
        assertEquals(2, returned(view).size());
        assertTrue(view.isClosed());
    }
}
