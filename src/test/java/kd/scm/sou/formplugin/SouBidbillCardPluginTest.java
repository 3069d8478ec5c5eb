/*
 * Checks which bid bills the bid bill card counts, using only bills with status C (JJ-3, in status
 * A, is never counted). Before the current user has an operator record it shows both C bills; once
 * the user's operator is saved in group 7 it shows only JJ-1, whose operator shares that group.
 * Store.reset clears earlier data, and the card is opened once before and once after saving the
 * user's operator.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.edit.SouBidBillEditPluginTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouBidbillCardPluginTest {

    private static FormView openCard() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("sou_bidbillcard");
        return FormHost.open(param);
    }

    @Test
    void showsAuditedBillsOfTheUsersGroup() {
        Store.reset();
        Object mine = save("bd_operator", "operatorgrpid", 7L);
        save("sou_bidbill", "billno", "JJ-1", "billstatus", "C", "operator", mine);
        save("sou_bidbill", "billno", "JJ-2", "billstatus", "C", "operator", save("bd_operator", "operatorgrpid", 8L));
        save("sou_bidbill", "billno", "JJ-3", "billstatus", "A", "operator", mine);

        FormView all = openCard();
        // The second card is opened only after this save, so the two views show the same bills
        // with and without a group for the current user.
        save("bd_operator", "operator", RequestContext.get().getCurrUserId(), "operatorgrpid", 7L);
        FormView grouped = openCard();

        assertEquals(2, all.getModel().getValue("count"));
        assertEquals(1, grouped.getModel().getValue("count"));
        assertEquals("JJ-1", grouped.getModel().getEntryEntity("entryentity").get(0).getString("billno"));
    }
}
