// Stand-in for the host platform's combo (drop-down) property with its item codes.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private final List<String> values = new ArrayList<>();

    public ComboProp(String name, List<String> values) {
        super(name);
        this.values.addAll(values);
    }

    public List<String> getValues() {
        return values;
    }

    public Object getDefValue() {
        return values.isEmpty() ? "" : values.get(0);
    }
}
