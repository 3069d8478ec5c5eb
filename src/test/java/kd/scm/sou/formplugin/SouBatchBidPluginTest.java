package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.SouBidHallPluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouBatchBidPluginTest {
    private DynamicObject bill;
    private DynamicObject[] suppliers;
    private final Date quoted = new Date(1700000000000L);

    @BeforeEach
    void seed() {
        Store.reset();
        suppliers = new DynamicObject[]{save("bd_supplier"), save("bd_supplier"), save("bd_supplier")};
        bill = BusinessDataServiceHelper.newDynamicObject("sou_bidbill");
        bill.set("billno", "JJ-1");
        bill.set("curr", save("bd_currency"));
        for (DynamicObject supplier : suppliers) {
            DynamicObject quote = bill.getDynamicObjectCollection("quoentry").addNew();
            quote.set("quotesupplier", supplier);
            quote.set("quotedate", quoted);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /** The dialog as the bid tool opens it, with each supplier's quoted total. */
    private FormView open(String adoptType) {
        Map<Long, BigDecimal> amounts = new HashMap<>();
        for (int i = 0; i < suppliers.length; i++) {
            amounts.put(suppliers[i].getLong("id"), new BigDecimal(100 * (i + 1)));
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("sou_batchbid");
        param.setCustomParam("soubid", bill.getPkValue());
        param.setCustomParam("supplierQuoAmountMap", SerializationUtils.toJsonString(amounts));
        param.setCustomParam("quoSupplierIds", SerializationUtils.toJsonString(amounts.keySet()));
        param.setCustomParam("adoptsuppliertype", adoptType);
        return FormHost.open(param);
    }

    private static Map<?, ?> returned(FormView view) {
        return JSON.parseObject((String) ((Map<?, ?>) view.getReturnData()).get("supplierWindRateMap"));
    }

    @Test
    void theDialogListsEachQuotingSupplierWithItsLastDateAndAmount() {
        FormView view = open("allbilladopt");
        assertEquals(3, view.getModel().getEntryEntity("entryentity").size());
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(quoted, row.getDate("quodate"));
        assertEquals(0, new BigDecimal(100 * (Arrays.asList(suppliers).stream().map(s -> s.getLong("id"))
                .collect(Collectors.toList()).indexOf(row.getLong("supplier_id")) + 1)).compareTo(row.getBigDecimal("sumamount")));
        assertEquals("JJ-1", view.getModel().getValue("billno"));
        assertFalse(view.isVisible("winrate") || view.isVisible("autoallocate"));
        FormView multi = open("adoptmultsupplier");
        assertTrue(multi.isVisible("winrate") && multi.isVisible("autoallocate"));
        assertEquals(Boolean.TRUE, multi.getControlMetadata("entryentity").get("ismul"));
    }

    @Test
    void aWholeAwardGoesToOneSelectedSupplier() {
        FormView view = open("allbilladopt");
        EntryGrid grid = view.getControl("entryentity");
        grid.select(0, 1);
        view.invokeOperation("ack");
        assertEquals("有且只能选择一条供应商。", view.getMessages("message").get(0));
        assertFalse(view.isClosed());

        grid.select(1);
        view.invokeOperation("ack");
        String supplier = view.getModel().getEntryEntity("entryentity").get(1).getString("supplier_id");
        assertEquals("100.00", returned(view).get(supplier));
        assertTrue(view.isClosed());
    }

    @Test
    void ratesAreSplitOverTheSelectedRowsAndMustMakeOneHundred() {
        FormView view = open("adoptmultsupplier");
        view.invokeOperation("autoallocate");
        assertEquals("请先选择供应商。", view.getMessages("message").get(0));
        EntryGrid grid = view.getControl("entryentity");
        grid.select(0, 1, 2);
        view.invokeOperation("autoallocate");
        assertEquals(Arrays.asList("33.33", "33.33", "33.34"), view.getModel().getEntryEntity("entryentity")
                .stream().map(r -> r.getBigDecimal("winrate").toPlainString()).collect(Collectors.toList()));

        view.getModel().setValue("winrate", new BigDecimal("50"), 2);
        view.invokeOperation("ack");
        assertEquals("选中的供应商中标比例合计应等于100%。", view.getMessages("message").get(1));
        view.getModel().setValue("winrate", BigDecimal.ZERO, 1);
        view.getModel().setValue("winrate", new BigDecimal("50"), 0);
        view.invokeOperation("ack");
        assertEquals(2, returned(view).size());
        assertTrue(view.isClosed());
    }
}
