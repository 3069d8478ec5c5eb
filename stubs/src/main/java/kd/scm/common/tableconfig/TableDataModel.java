// Stand-in for the maker's table-config output: rows, merges and highlighted cells.
package kd.scm.common.tableconfig;

import java.util.ArrayList;
import java.util.List;

import kd.scm.common.tableconfig.model.TableCellConfigModel;
import kd.scm.common.tableconfig.model.TableRowMergeModel;
import kd.scm.common.tableconfig.model.TableRowModel;

public class TableDataModel {
    private final List<TableRowMergeModel> rowMeregeList = new ArrayList<>();
    private final List<TableRowModel> rowDatas = new ArrayList<>();
    private final List<TableCellConfigModel> cellConfigList = new ArrayList<>();

    public List<TableRowMergeModel> getRowMeregeList() {
        return rowMeregeList;
    }

    public List<TableRowModel> getRowDatas() {
        return rowDatas;
    }

    public List<TableCellConfigModel> getCellConfigList() {
        return cellConfigList;
    }
}
