// Stand-in for the maker's participation status of an inquiry's supplier rows.
package kd.scm.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;

public class InquirySupParticipateUtils {

    /**
     * A supplier row still open (status blank, A quoting or F deadline passed) gets F once its deadline is past and A
     * before it; other statuses (quoted, ended ...) stay.
     */
    public static void setSupProStatus(DynamicObject supplierRow, Date deadline, String statusField,
            String currentStatus) {
        if (currentStatus == null || currentStatus.isEmpty() || "A".equals(currentStatus)
                || "F".equals(currentStatus)) {
            boolean over = deadline != null && deadline.before(TimeServiceHelper.now());
            supplierRow.set(statusField, over ? "F" : "A");
        }
    }
}
