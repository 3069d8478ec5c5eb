// Stand-in for the host platform's list control: the list view's selected rows, and row-click listeners.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.host.Listeners;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private final List<ListRowClickListener> rowClickListeners = new Listeners<>();
    private final List<ListRowClickListener> rowDoubleClickListeners = new Listeners<>();

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }

    public String getBillFormId() {
        return ((ListView) getView()).getBillFormId();
    }

    public void refresh() {
        ((ListView) getView()).refreshRows();
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    /**
     * Listeners added here are only stored: nothing in this stub fires them, while the platform
     * calls listRowDoubleClick when a user double-clicks a row.
     */
    public void addListRowDoubleClickListener(ListRowClickListener listener) {
        rowDoubleClickListeners.add(listener);
    }

    /** The user clicks the list row of this index. */
    public void clickRow(int row) {
        ListRowClickEvent e = new ListRowClickEvent(this, row);
        rowClickListeners.forEach(l -> l.listRowClick(e));
    }
}
