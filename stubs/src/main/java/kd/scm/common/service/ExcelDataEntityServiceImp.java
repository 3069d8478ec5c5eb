// Stand-in for the maker's default workbook builder: the columns are the controls of the form whose keys are fields
// of the rows' entry, the cells the rows' values as text.
package kd.scm.common.service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.excel.ExcelDataEntity;

public class ExcelDataEntityServiceImp implements IExcelDataEntityService {

    @Override
    public ExcelDataEntity wrapExcelDataEntity(DynamicObjectCollection rows,
            Function<List<ControlAp<?>>, Object> columnCallback) {
        Object bill = rows.getParent();
        while (bill instanceof DynamicObject && ((DynamicObject) bill).getParent() instanceof DynamicObject) {
            bill = ((DynamicObject) bill).getParent();
        }
        List<ControlAp<?>> controls = new ArrayList<>();
        FormMetadata form = bill instanceof DynamicObject
                ? MetaDataUtil.getFormMetaData(((DynamicObject) bill).getDataEntityType().getName()) : null;
        if (form != null) {
            for (ControlAp<?> control : form.getItems()) {
                if (control.getKey() != null && rows.getDynamicObjectType().getProperties().containsKey(control.getKey())) {
                    controls.add(control);
                }
            }
        }
        if (columnCallback != null) {
            columnCallback.apply(controls);
        }
        ExcelDataEntity excel = new ExcelDataEntity();
        List<String> keys = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (ControlAp<?> control : controls) {
            keys.add(control.getKey());
            titles.add(control.getName() == null ? control.getKey() : control.getName().getLocaleValue());
        }
        excel.setColumnKeyList(keys);
        excel.setExcelHeader(titles);
        for (int i = 0; i < rows.size(); i++) {
            for (int c = 0; c < keys.size(); c++) {
                excel.setValueAt(0, i + 1, c, text(rows.get(i).get(keys.get(c))));
            }
        }
        return excel;
    }

    /** A cell's text: a reference by its name (else number), a decimal plain, a date as yyyy-MM-dd. */
    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.getString("name").isEmpty() ? ref.getString("number") : ref.getString("name");
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value == null ? "" : String.valueOf(value);
    }
}
