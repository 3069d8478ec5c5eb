// Stand-in for the host platform's control metadata of a form: key, name, visibility and its container.
package kd.bos.metadata.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    private final String key;
    private final String parentId;
    private LocaleString name;
    private final String visible;
    private final boolean hidden;

    /** From a declaration of the form's "items" (name, visible, hidden), with the defaults given. */
    public ControlAp(String key, String parentId, LocaleString name, JSONObject declared) {
        this.key = key;
        this.parentId = parentId;
        this.name = declared.containsKey("name") ? new LocaleString(declared.getString("name")) : name;
        this.visible = declared.containsKey("visible") ? declared.getString("visible") : "init,new,edit,view";
        this.hidden = declared.getBooleanValue("hidden");
    }

    public String getKey() {
        return key;
    }

    /** The container: the entry of an entry field, else the declared "parent" (may be null). */
    public String getParentId() {
        return parentId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The states the control shows in, comma separated; blank when never visible. */
    public String getVisible() {
        return visible;
    }

    /** A bit per state of getVisible(); 0 when never visible. */
    public int getVisibleValue() {
        return visible == null || visible.trim().isEmpty() ? 0 : (1 << visible.split(",").length) - 1;
    }

    public boolean isHidden() {
        return hidden;
    }
}
