// Stand-in for the host platform's event when a grid row's data is packed for display: the row, its index,
// and the cells that lose their hyperlink.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final DynamicObject rowData;
    private final int rowIndex;
    private final Collection<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object source, DynamicObject rowData, int rowIndex) {
        super(source);
        this.rowData = rowData;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Collection<String> getNoLinkKey() {
        return noLinkKey;
    }
}
