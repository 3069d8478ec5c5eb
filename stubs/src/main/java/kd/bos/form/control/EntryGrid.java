// Stand-in for the host platform's entry grid: selected rows (which move the model's current row), row
// listeners, hidden operation items per row, and the binding of its rows for display.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.Listeners;

public class EntryGrid extends Control {
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new Listeners<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new Listeners<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new Listeners<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new Listeners<>();
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();
    private final Map<String, Set<String>> hiddenOperateItems = new HashMap<>();
    private final Map<Integer, Collection<String>> noLinkKeys = new HashMap<>();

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
        // The clearOthers argument is ignored here, so the selection always becomes just this row;
        // in the platform, false keeps the rows already selected.
        selectRows(new int[] { row }, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        if (focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public void focusCell(int row, String field) {
        // The field is ignored here and only the model's current row moves; the platform's grid
        // also puts the client's focus on that cell.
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

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    /** Whether binding this grid tells anyone. */
    public boolean hasBindListeners() {
        return !packageDataListeners.isEmpty() || !dataBindListeners.isEmpty();
    }

    public void setCellStyle(List<CellStyle> styles) {
        // Styles are only added to this list here, with nothing sent to a client; the platform's
        // grid shows them on the client.
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.computeIfAbsent(column, k -> new HashMap<>()).put(property, value);
    }

    public Map<String, Map<String, Object>> getColumnProperties() {
        return columnProperties;
    }

    public void hideOperateItems(String operationColumn, int row, List<String> items) {
        hiddenOperateItems.computeIfAbsent(operationColumn + "#" + row, k -> new HashSet<>()).addAll(items);
    }

    public void showOperateItems(String operationColumn, int row, List<String> items) {
        hiddenOperateItems.getOrDefault(operationColumn + "#" + row, new HashSet<>()).removeAll(items);
    }

    /** The items of the operation column hidden on the row. */
    public Set<String> getHiddenOperateItems(String operationColumn, int row) {
        return hiddenOperateItems.getOrDefault(operationColumn + "#" + row, new HashSet<>());
    }

    /** The cells of the row that lost their hyperlink when the grid was bound last. */
    public Collection<String> getNoLinkKeys(int row) {
        return noLinkKeys.getOrDefault(row, new ArrayList<>());
    }

    /**
     * The grid's rows are bound for display: entryGridBindData fires with all rows, then the package-data
     * listeners for each row.
     */
    public void bindData() {
        DynamicObjectCollection entries = getModel().getEntryEntity(getKey());
        List<RowDataEntity> rows = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            rows.add(new RowDataEntity(i, entries.get(i)));
        }
        EntryGridBindDataEvent bind = new EntryGridBindDataEvent(this, rows);
        dataBindListeners.forEach(l -> l.entryGridBindData(bind));
        noLinkKeys.clear();
        for (RowDataEntity row : rows) {
            PackageDataEvent e = new PackageDataEvent(this, row.getDataEntity(), row.getRowIndex());
            packageDataListeners.forEach(l -> l.accept(e));
            noLinkKeys.put(row.getRowIndex(), e.getNoLinkKey());
        }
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

    /** The user clicks a hyperlink cell: its row becomes the current row. */
    public void clickHyperLink(String field, int row) {
        getModel().setEntryCurrentRowIndex(getKey(), row);
        hyperClickListeners.forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(this, field, row)));
    }
}
