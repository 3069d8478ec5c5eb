// Stand-in for the host platform's event when a grid row's data is packed for display.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final DynamicObject rowData;
    private final Collection<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object source, DynamicObject rowData) {
        super(source);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Collection<String> getNoLinkKey() {
        return noLinkKey;
    }
}
