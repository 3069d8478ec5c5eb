// TEMP
package kd.scm.common.util;

import java.util.List;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class MetaDataUtil {
    public static FormMetadata getFormMetaData(String formId) {
        return null;
    }

    public static List<ControlAp<?>> getControlAps(FormMetadata form, EntityMetadata entity, String entryKey) {
        return null;
    }
}
