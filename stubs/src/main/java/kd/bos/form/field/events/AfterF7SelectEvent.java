// Stand-in for the host platform's event after rows were picked in an F7 list.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int currentRowIndex;
    private final ListSelectedRowCollection listSelectedRowCollection;
    private final List<String> inputTexts = new ArrayList<>();
    private final List<Object> inputValues = new ArrayList<>();

    public AfterF7SelectEvent(Object source, int currentRowIndex, ListSelectedRowCollection rows) {
        super(source);
        this.currentRowIndex = currentRowIndex;
        this.listSelectedRowCollection = rows;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public List<String> getInputTexts() {
        return inputTexts;
    }

    public List<Object> getInputValues() {
        return inputValues;
    }
}
