// Stand-in for the maker's table-config column: a merge, split, group or plain column and its fields.
package kd.scm.common.tableconfig.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableColumnModel {
    public static final String MERGE = "merge";
    public static final String SPLIT = "split";
    public static final String GROUP = "group";

    private final String id;
    private final String name;
    /** Merge column: the property rows are grouped by; group column: the property a column is made per value of. */
    private final String pro;
    private final String type;
    /** Group column: the property whose value heads each column made. */
    private final String titlePro;
    /** The fields shown: in the cell (merge, plain), one per row (split), in the cell when no split column. */
    private final List<TableFieldProModel> fields;

    public TableColumnModel(String id, String name, String pro, String type, String titlePro,
            List<TableFieldProModel> fields) {
        this.id = id;
        this.name = name;
        this.pro = pro;
        this.type = type;
        this.titlePro = titlePro;
        this.fields = fields == null ? new ArrayList<>() : fields;
    }

    /** The column as it stands in one row: its own id and caption, showing one field. */
    public TableColumnModel copy(String newId, String newName, TableFieldProModel field) {
        return new TableColumnModel(newId, newName, field == null ? pro : field.getField(), type, titlePro,
                field == null ? fields : Collections.singletonList(field));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPro() {
        return pro;
    }

    public String getTitlePro() {
        return titlePro;
    }

    public List<TableFieldProModel> getFields() {
        return fields;
    }

    public boolean isMerge() {
        return MERGE.equals(type);
    }

    public boolean isSplit() {
        return SPLIT.equals(type);
    }

    public boolean isGroup() {
        return GROUP.equals(type);
    }
}
