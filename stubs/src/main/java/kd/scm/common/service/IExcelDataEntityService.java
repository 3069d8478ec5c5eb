// TEMP
package kd.scm.common.service;

import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.form.ControlAp;
import kd.scm.common.util.excel.ExcelDataEntity;

public interface IExcelDataEntityService {
    ExcelDataEntity wrapExcelDataEntity(DynamicObjectCollection rows, Function<List<ControlAp<?>>, Object> columnCallback)
            throws java.io.IOException;
}
