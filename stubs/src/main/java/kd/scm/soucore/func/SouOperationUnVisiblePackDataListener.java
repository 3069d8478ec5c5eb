// Stand-in for the maker's grid listener that hides an operation of an operation column on some rows.
package kd.scm.soucore.func;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.EntryGrid;

public class SouOperationUnVisiblePackDataListener implements Consumer<PackageDataEvent> {
    private final String operationColumnKey;
    private final List<String> operationItemKeys;
    private final String visibleValue;
    private final String flagField;
    private final Predicate<DynamicObject> hideWhen;

    /**
     * The item operationItemKey of the column operationColumnKey is hidden on the rows where hideWhen holds, or,
     * without hideWhen, where flagField is not visibleValue (without a flag field too, it stays shown).
     */
    public SouOperationUnVisiblePackDataListener(String operationColumnKey, String operationItemKey,
            String visibleValue, String flagField, Predicate<DynamicObject> hideWhen) {
        this.operationColumnKey = operationColumnKey;
        this.operationItemKeys = Collections.singletonList(operationItemKey);
        this.visibleValue = visibleValue;
        this.flagField = flagField;
        this.hideWhen = hideWhen;
    }

    /** The event comes from the grid with the row's data; the row is found in the grid's entry. */
    @Override
    public void accept(PackageDataEvent e) {
        DynamicObject rowData = e.getRowData();
        if (!(e.getSource() instanceof EntryGrid) || rowData == null) {
            return;
        }
        EntryGrid grid = (EntryGrid) e.getSource();
        int row = grid.getModel().getEntryEntity(grid.getEntryKey()).indexOf(rowData);
        if (row < 0) {
            return;
        }
        boolean hide = hideWhen != null ? hideWhen.test(rowData)
                : flagField != null && !String.valueOf(visibleValue).equals(rowData.getString(flagField));
        if (hide) {
            grid.hideOperateItems(operationColumnKey, row, operationItemKeys);
        } else {
            grid.showOperateItems(operationColumnKey, row, operationItemKeys);
        }
    }
}
