// Stand-in for the maker's requisition status updates of bid bills.
package kd.scm.common.helper.pmapply;

import kd.bos.dataentity.entity.DynamicObject;

public class BidBillFactory extends PmApplyStatusUpdateFactory {

    @Override
    public PmApplyStatusUpdate create(String entityId, String operation, String extra, DynamicObject[] bills) {
        return update(entityId, operation, bills);
    }
}
