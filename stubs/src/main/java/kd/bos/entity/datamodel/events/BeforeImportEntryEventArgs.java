// Stand-in for the host platform's event before imported entry rows reach the form: the source is the rows
// per entry (entry key -> ImportEntryData list), and the entry data map holds each entry's import logger.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeImportEntryEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> entryDataMap;

    public BeforeImportEntryEventArgs(Object source, Map<String, List<Object>> entryDataMap) {
        super(source);
        this.entryDataMap = entryDataMap;
    }

    public Map<String, List<Object>> getEntryDataMap() {
        return entryDataMap;
    }
}
