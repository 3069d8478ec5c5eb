// Stand-in for the maker's builder of a workbook from grid rows.
package kd.scm.common.service;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.form.ControlAp;
import kd.scm.common.util.excel.ExcelDataEntity;

public interface IExcelDataEntityService {
    /**
     * A workbook of the rows: the grid controls of their entry, edited by the callback in the list it gets, give the
     * columns; sheet 0 holds a header row of control names and one row per entry row.
     */
    ExcelDataEntity wrapExcelDataEntity(DynamicObjectCollection rows, Function<List<ControlAp<?>>, Object> columnCallback)
            throws IOException;
}
