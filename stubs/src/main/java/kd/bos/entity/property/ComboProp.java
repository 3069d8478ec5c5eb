// Stand-in for the host platform's combo (drop-down) property with its items (value and name).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> items = new ArrayList<>();

    public ComboProp(String name, List<ValueMapItem> items) {
        super(name);
        this.items.addAll(items);
    }

    public List<ValueMapItem> getComboItems() {
        return items;
    }

    /** The first item's value. */
    public Object getDefValue() {
        return items.isEmpty() ? "" : items.get(0).getValue();
    }

    /** The name shown for an item value; null if no item has it. */
    public String getItemByName(String value) {
        for (ValueMapItem item : items) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return null;
    }
}
