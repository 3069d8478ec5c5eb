/*
 * Checks that the sou_inquirycard count covers saved inquiries whose first status argument is "C"
 * (2 of the 3 here). Once the current user has an operator record in group 1, the count narrows to
 * that group's inquiries only (1).
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.InquirySeed.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Store;

class SouInquiryCardPluginTest {

    @Test
    void theCardCountsTheAuditedInquiriesOfTheUsersOperatorGroups() {
        Store.reset();
        save(inquiry("C", "A", "operator", saved("bd_operator", "operatorgrpid", 1L)));
        save(inquiry("C", "A", "operator", saved("bd_operator", "operatorgrpid", 2L)));
        save(inquiry("A", "A", "operator", saved("bd_operator", "operatorgrpid", 1L)));
        assertEquals(2, form("sou_inquirycard").getModel().getValue("count"));

        saved("bd_operator", "operator", RequestContext.get().getCurrUserId(), "operatorgrpid", 1L);
        assertEquals(1, form("sou_inquirycard").getModel().getValue("count"));
    }
}
