// TEMP
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    public String getKey() {
        return null;
    }

    public LocaleString getName() {
        return null;
    }

    public void setName(LocaleString name) {
    }

    public String getVisible() {
        return null;
    }
}
