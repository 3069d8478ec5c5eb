// Stand-in for the host platform's field metadata: key, name and must-input flag, made from a declared property.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;

public class Field<T> {
    private String key;
    private LocaleString name;
    private boolean mustInput;

    /** The field of a property, with what its declaration says (see host/Meta). */
    public static Field<?> of(IDataEntityProperty prop, JSONObject spec) {
        JSONObject declared = spec == null ? new JSONObject() : spec;
        Field<?> field;
        if (prop instanceof ComboProp) {
            List<ComboItem> items = new ArrayList<>();
            for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                items.add(new ComboItem(item.getValue(), item.getName()));
            }
            field = new ComboField(items);
        } else if (prop instanceof DecimalProp) {
            field = new DecimalField(declared);
        } else if (prop instanceof TextProp) {
            field = new TextField(declared.containsKey("maxLength") ? declared.getIntValue("maxLength") : 255);
        } else {
            field = new Field<>();
        }
        field.key = prop.getName();
        field.name = prop.getDisplayName();
        field.mustInput = declared.getBooleanValue("mustInput");
        return field;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
