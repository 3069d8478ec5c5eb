// Stand-in for the host platform's metadata reader: a form's or entity's metadata is metadata/<id>.json, whose
// id is its number.
package kd.bos.metadata.dao;

import kd.bos.host.Meta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    /**
     * The category is ignored here, so the id is looked up by number alone; the platform looks it
     * up within the category given.
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.of(number).getId();
    }

    /** A FormMetadata (Form) or an EntityMetadata (Entity). */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return category == MetaCategory.Form ? new FormMetadata(id) : new EntityMetadata(id);
    }
}
