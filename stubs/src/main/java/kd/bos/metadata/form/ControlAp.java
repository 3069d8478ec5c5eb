// TEMP
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    private String key;
    private LocaleString name;

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getVisible() {
        return "";
    }

    public int getVisibleValue() {
        return 0;
    }

    public boolean isHidden() {
        return false;
    }
}
