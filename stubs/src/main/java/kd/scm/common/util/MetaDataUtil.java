// Stand-in for the maker's metadata helpers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;

public class MetaDataUtil {

    /** The runtime form metadata of the form. */
    public static FormMetadata getFormMetaData(String formId) {
        return (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form),
                MetaCategory.Form);
    }

    /** The controls of the entry's fields (an entry field control's parent is its entry) that the entity declares. */
    public static List<ControlAp<?>> getControlAps(FormMetadata form, EntityMetadata entity, String entryKey) {
        List<ControlAp<?>> controls = new ArrayList<>();
        for (ControlAp<?> item : form.getItems()) {
            if (item instanceof EntryFieldAp && entryKey.equals(item.getParentId())
                    && entity.getFieldByKey(item.getKey()) != null) {
                controls.add(item);
            }
        }
        return controls;
    }
}
