// Stand-in for the host platform's list control: the list view's selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }

    public String getBillFormId() {
        return ((ListView) getView()).getBillFormId();
    }

    public void refresh() {
        ((ListView) getView()).refreshRows();
    }
}
