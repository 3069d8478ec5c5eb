/*
 * Seeds a running bid bill with one supplier quote, then opens the sou_exception dialog on it. The
 * example chooses result "A" and confirms, then reloads the bill and prints its status, remaining
 * time and pause amount, along with the dialog's closed state and messages.
 */
package kd.scm.sou.example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The README's example: the host's part of pausing a running bid through the sou_exception dialog.
 */
public class PauseBidExample {

    public static void main(String[] args) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sou_bidbill");
        bill.set("billno", "JJ-0001");
        bill.set("bidstatus", "C");
        bill.set("bidtime", 30);
        // The open date lies ten minutes back (10 × 60000 ms), so the bill has been running for a
        // while when the dialog acts on it.
        bill.set("opendate", new Date(System.currentTimeMillis() - 10 * 60000L));
        DynamicObject quote = bill.getDynamicObjectCollection("quoentry").addNew();
        quote.set("quotesupplier_id", 1L);
        quote.set("quoteamount", new BigDecimal("980"));
        quote.set("quotedate", new Date());
        // The dialog receives only the bill's primary key, so the bill must be stored before the
        // dialog opens.
        SaveServiceHelper.save(new DynamicObject[]{bill});

        FormShowParameter param = new FormShowParameter();
        param.setFormId("sou_exception");
        param.setCustomParam("bidBillId", bill.getPkValue());
        FormView dialog = FormHost.open(param);
        dialog.setValue("result", "A");
        dialog.invokeOperation("confirm");

        // Reloads from the store so the printout shows what the confirm persisted, not the
        // in-memory bill built above.
        DynamicObject paused = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sou_bidbill");
        System.out.println("bid status: " + paused.getString("bidstatus") + ", ms left: "
                + paused.getLong("bidrestoftime") + ", pause amount: " + paused.getBigDecimal("pauseamt")
                + ", dialog closed: " + dialog.isClosed() + ", messages: " + dialog.getMessages());
    }
}
