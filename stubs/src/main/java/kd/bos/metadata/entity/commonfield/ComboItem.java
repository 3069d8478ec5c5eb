// TEMP
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    public LocaleString getCaption() {
        return null;
    }

    public String getValue() {
        return null;
    }
}
