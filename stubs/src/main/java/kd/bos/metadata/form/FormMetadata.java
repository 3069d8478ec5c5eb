// Stand-in for the host platform's form metadata: the controls of metadata/<id>.json, i.e. a column per field
// of each entry, then the controls its "items" declare.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.host.Meta;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.HtmlAp;

public class FormMetadata {
    private final String id;

    public FormMetadata(String id) {
        this.id = id;
    }

    /** A new list of new controls: entry columns in declared order, then the other declared items in order. */
    public List<ControlAp<?>> getItems() {
        Meta meta = Meta.of(id);
        JSONObject declared = meta.getJson().getJSONObject("items");
        JSONObject items = declared == null ? new JSONObject() : declared;
        List<ControlAp<?>> controls = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (EntityType entry : meta.getType().getAllEntities().values()) {
            if (entry == meta.getType()) {
                continue;
            }
            for (IDataEntityProperty prop : entry.getProperties()) {
                if (!meta.getType().getAllEntities().containsKey(prop.getName())) {
                    JSONObject item = items.containsKey(prop.getName()) ? items.getJSONObject(prop.getName())
                            : new JSONObject();
                    controls.add(new EntryFieldAp(entry.getName(), Field.of(prop, meta.fieldSpec(prop.getName())), item));
                    columns.add(prop.getName());
                }
            }
        }
        for (String key : items.keySet()) {
            if (!columns.contains(key)) {
                JSONObject item = items.get(key) instanceof JSONObject ? items.getJSONObject(key) : new JSONObject();
                controls.add(item.containsKey("html") ? new HtmlAp(key, item)
                        : new ControlAp<>(key, item.getString("parent"), new LocaleString(key), item));
            }
        }
        return controls;
    }
}
