// TEMP
// Stand-in (owner h1a) for the host platform's attachment service: the members AttachmentUtil calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, long pkId, String panelKey) {
        return new ArrayList<>();
    }

    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachments) {
    }
}
