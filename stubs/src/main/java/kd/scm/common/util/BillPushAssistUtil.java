// Stand-in for the maker's helpers of bills made from sourcing bills.
package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillPushAssistUtil {

    /**
     * Gives the quotes the current round (turns) of their inquiry and their count in it (turnscount): the quotes
     * of the suppliers stored for that inquiry and round, other than the bill itself, plus one.
     */
    public static void processTurnsCountInfo(String srcEntityId, DynamicObject[] bills, String inquiryNo,
            List<Long> supplierIds) {
        DynamicObject inquiry = QueryServiceHelper.queryOne(srcEntityId, "turns",
                new QFilter("billno", "=", inquiryNo).toArray());
        if (inquiry == null) {
            return;
        }
        String turns = inquiry.getString("turns");
        for (DynamicObject bill : bills) {
            bill.set("turns", turns);
            int count = QueryServiceHelper.query(bill.getDataEntityType().getName(), "id",
                    new QFilter[] { new QFilter("inquiryno", "=", inquiryNo),
                            new QFilter("supplier", "in", supplierIds), new QFilter("turns", "=", turns),
                            new QFilter("id", "!=", bill.getPkValue()) }).size();
            bill.set("turnscount", count + 1);
        }
    }
}
