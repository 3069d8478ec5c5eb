// Stand-in for the host platform's attachment service: attachments are "bd_attachment" objects in the store,
// with their owner (ownerentity, ownerid, panelkey) besides the file fields (name, size, url, type, uid, status,
// modifytime, creator, ...).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bd_attachment";

    /** The field maps of the attachments of a bill's panel. */
    public static List<Map<String, Object>> getAttachments(String entity, long pk, String panelKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        QFilter owner = new QFilter("ownerentity", "=", entity).and("ownerid", "=", pk).and("panelkey", "=", panelKey);
        for (DynamicObject att : Query.find(ENTITY, owner.toArray(), "id")) {
            attachments.add(new LinkedHashMap<>(att.values()));
        }
        return attachments;
    }

    /** The attachments of a panel of several bills, by bill id as text (bills without any left out). */
    public static Map<String, List<Map<String, Object>>> getAttachments(String entity, Object[] pks, String panelKey,
            boolean includeTemp) {
        Map<String, List<Map<String, Object>>> byBill = new LinkedHashMap<>();
        for (Object pk : pks) {
            List<Map<String, Object>> attachments = getAttachments(entity, DynamicObject.toBigDecimal(pk).longValue(),
                    panelKey);
            if (!attachments.isEmpty()) {
                byBill.put(String.valueOf(pk), attachments);
            }
        }
        return byBill;
    }

    /** Stores the uploaded files of each panel (panel key -> list of file maps) as attachments of the bill. */
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String entity, Object pk, String appId, Map<String, Object> panels) {
        for (Map.Entry<String, Object> panel : panels.entrySet()) {
            for (Map<String, Object> file : (List<Map<String, Object>>) panel.getValue()) {
                DynamicObject att = Store.newObject(ENTITY);
                for (String field : new String[] { "name", "size", "url", "type", "uid", "status", "lastModified" }) {
                    if (file.get(field) != null) {
                        att.set("lastModified".equals(field) ? "modifytime" : field, file.get(field));
                    }
                }
                att.set("creator", RequestContext.get().getCurrUserId());
                att.set("ownerentity", entity);
                att.set("ownerid", pk);
                att.set("panelkey", panel.getKey());
                Store.get().save(att);
            }
        }
    }
}
