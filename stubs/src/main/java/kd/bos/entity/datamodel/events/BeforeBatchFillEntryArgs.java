// Stand-in for the host platform's event before a value is filled down an entry: the predicate on RowItems
// picks the rows that get it.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.function.Predicate;

public class BeforeBatchFillEntryArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private Predicate<Object> predicate = item -> true;

    public BeforeBatchFillEntryArgs(Object source) {
        super(source);
    }

    public Predicate<Object> getPredicate() {
        return predicate;
    }

    public void setPredicate(Predicate<Object> predicate) {
        this.predicate = predicate;
    }

    /** A row the value may be filled into. */
    public static class RowItem {
        private final int row;

        public RowItem(int row) {
            this.row = row;
        }

        public int getRow() {
            return row;
        }
    }
}
