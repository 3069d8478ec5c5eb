// Stand-in for the maker's requisition status updates of inquiries.
package kd.scm.common.helper.pmapply;

import kd.bos.dataentity.entity.DynamicObject;

public class InquiryFactory extends PmApplyStatusUpdateFactory {

    @Override
    public PmApplyStatusUpdate create(String entityId, String operation, String extra, DynamicObject[] bills) {
        return update(entityId, operation, bills);
    }
}
