// Stand-in for the maker's attachment helpers.
package kd.scm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Meta;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentUtil {

    /** Copies the attachments of a panel of one bill into a panel of another bill. */
    public static void copyAttachment(String srcFormId, long srcPkId, String srcPanel, String destFormId,
            long destPkId, String destPanel) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcPkId, srcPanel);
        if (attachments.isEmpty()) {
            return;
        }
        Map<String, Object> panels = new HashMap<>(1);
        panels.put(destPanel, attachments);
        AttachmentServiceHelper.saveTempAttachments(destFormId, destPkId, Meta.of(destFormId).getType().getAppId(),
                panels);
    }
}
