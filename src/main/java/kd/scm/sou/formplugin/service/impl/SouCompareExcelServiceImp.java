/*
 * Builds an ExcelDataEntity from compare tool quote rows. It reads the runtime form and entity
 * metadata to get the quote_entry controls and lets the caller's callback adjust that list. Each
 * remaining control then becomes a column, and each row becomes a data row filled through
 * getCellText. The tax type and settle scale are fixed per instance and affect only the cell text.
 */
package kd.scm.sou.formplugin.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.scm.common.service.IExcelDataEntityService;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.excel.ExcelDataEntity;

/**
 * 比价工具批量导出报价：按比价工具报价明细（quote_entry）的列生成 Excel，
 * 标题行由列回调确定，每个报价行一行；下拉列取显示名称，基础资料取名称，单价按结算精度。
 * 按计税类型导出的确认单价列（不含税为 cfmprice2，否则为 cfmtaxprice2）未确认时以报价单价填充。
 */
public class SouCompareExcelServiceImp implements IExcelDataEntityService {

    private static final String ENTRY = "quote_entry";

    private final String taxType;

    private final int settleScale;

    public SouCompareExcelServiceImp(String taxType, int settleScale) {
        this.taxType = taxType;
        this.settleScale = settleScale;
    }

    @Override
    public ExcelDataEntity wrapExcelDataEntity(DynamicObjectCollection rows, Function<List<ControlAp<?>>, Object> columnCallback) {
        // Both metadata reads use this one entity id, resolved from the form number.
        String entityId = MetadataDao.getIdByNumber("sou_comparetool", MetaCategory.Entity);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        // The controls are copied into a mutable ArrayList before the callback sees them. The
        // callback can therefore reorder or drop controls, and the columns follow the changed
        // list. The callback's return value is ignored.
        List<ControlAp<?>> controls = new ArrayList<>(MetaDataUtil.getControlAps(formMeta, entityMeta, ENTRY));
        columnCallback.apply(controls);

        List<String> keys = new ArrayList<>(controls.size());
        List<String> titles = new ArrayList<>(controls.size());
        for (ControlAp<?> control : controls) {
            keys.add(control.getKey());
            // A control without a name uses its key as the header text.
            titles.add(control.getName() == null ? control.getKey() : control.getName().getLocaleValue());
        }
        ExcelDataEntity excel = new ExcelDataEntity();
        excel.setColumnKeyList(keys);
        excel.setExcelHeader(titles);
        // 第 0 行为标题行，数据从第 1 行开始
        for (int i = 0; i < rows.size(); i++) {
            for (int j = 0; j < controls.size(); j++) {
                // Data row i is written to row i + 1, column j. Each cell is created before its
                // value is set.
                excel.createCell(0, i + 1, j);
                excel.setValueAt(0, i + 1, j, getCellText(rows.get(i), controls.get(j)));
            }
        }
        return excel;
    }

    private String getCellText(DynamicObject row, ControlAp<?> control) {
        String key = control.getKey();
        Object value = row.get(key);
        // Tax type "2" selects cfmprice2, and any other value, including null, selects
        // cfmtaxprice2.
        String priceKey = "2".equals(taxType) ? "cfmprice2" : "cfmtaxprice2";
        // A zero confirmed price counts as unconfirmed and falls back to the quoted price. For
        // example, with tax type "2", cfmprice2 0 and price2 12.5, the cell uses 12.5 before
        // formatting.
        if (priceKey.equals(key) && row.getBigDecimal(key).signum() == 0) {
            value = row.get("2".equals(taxType) ? "price2" : "taxprice2");
        }
        // A null value gives an empty cell.
        if (value == null) {
            return "";
        }
        Field<?> field = control instanceof EntryFieldAp ? ((EntryFieldAp) control).getField() : null;
        // A combo value shows the caption of the item whose value equals the value's text. A value
        // with no matching item is written as its raw text.
        if (field instanceof ComboField && ((ComboField) field).getItems() != null) {
            for (ComboItem item : ((ComboField) field).getItems()) {
                if (String.valueOf(value).equals(item.getValue())) {
                    return item.getCaption().getLocaleValue();
                }
            }
            return String.valueOf(value);
        }
        if (value instanceof DynamicObject) {
            // Reference data is shown by its name field.
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof BigDecimal) {
            BigDecimal number = (BigDecimal) value;
            // Numbers whose key contains "price" are rounded half up to settleScale, so 3.14159 at
            // scale 2 becomes 3.14. Other numbers drop trailing zeros, so 5.000 becomes 5.
            return key.contains("price") ? number.setScale(settleScale, RoundingMode.HALF_UP).toPlainString()
                    : number.stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            // Dates are written as year-month-day, with a new formatter made for each call.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return String.valueOf(value);
    }
}
