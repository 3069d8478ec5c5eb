// Stand-in for the host platform's entry grid: selected rows (which move the model's current row) and row
// listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new java.util.HashMap<>();
    private final List<CellStyle> cellStyles = new ArrayList<>();

    public String getEntryKey() {
        return getKey();
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] { row }, row);
    }

    public void selectRows(int row, boolean clearOthers) {
        selectRows(new int[] { row }, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        if (focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public void focusCell(int row, String field) {
        getModel().setEntryCurrentRowIndex(getKey(), row);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public List<Consumer<PackageDataEvent>> getPackageDataListeners() {
        return packageDataListeners;
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.computeIfAbsent(column, k -> new java.util.HashMap<>()).put(property, value);
    }

    public Map<String, Map<String, Object>> getColumnProperties() {
        return columnProperties;
    }

    /** Styles single cells; the latest style of a cell wins. */
    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    /** The user clicks a row: it becomes the selected and current row. */
    public void clickRow(int row) {
        selectRows(row);
        rowClickListeners.forEach(l -> l.entryRowClick(new RowClickEvent(this, row)));
    }

    /** The user selects rows. */
    public void select(int... rows) {
        selectRows(rows, rows.length > 0 ? rows[rows.length - 1] : -1);
        List<Integer> list = new ArrayList<>();
        Arrays.stream(rows).forEach(list::add);
        selectRowsListeners.forEach(l -> l.selectRowsChange(new SelectRowsEvent(this, list)));
    }

    /** The user clicks a hyperlink cell. */
    public void clickHyperLink(String field, int row) {
        hyperClickListeners.forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(this, field, row)));
    }
}
