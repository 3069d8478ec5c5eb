// Stand-in for the maker's table-config handler: rows from the scheme's entity, grouped, laid out and written as JSON.
package kd.scm.common.tableconfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.tableconfig.model.TableCellConfigModel;
import kd.scm.common.tableconfig.model.TableColumnModel;
import kd.scm.common.tableconfig.model.TableFieldProModel;
import kd.scm.common.tableconfig.model.TableRowMergeModel;
import kd.scm.common.tableconfig.model.TableRowModel;

/**
 * Builds a table from a scheme: rows are grouped by the merge column; a split column gives each group one row per
 * field; a group column gives one column per value of its property (e.g. per supplier), whose cells read the row's
 * field from the data row of that group and value.
 */
public class PbdTableConfigHandle implements IPbdDataHandle {
    /** Column id made for a group column and a value -> the group column. */
    private final Map<String, TableColumnModel> groupColumnOf = new LinkedHashMap<>();
    private final Map<String, String> groupTitles = new HashMap<>();

    @Override
    public TableResult<String> handle(TableContext context) {
        TableConfigModel config = context.getConfigModel();
        if (config == null) {
            return new TableResult<>(false, null, ResManager.loadKDString("未找到可用的表格方案。",
                    "PbdTableConfigHandle_0", "scm-sou-formplugin"));
        }
        TableColumnModel mergeColumn = null;
        TableColumnModel splitColumn = null;
        List<TableColumnModel> groupColumns = new ArrayList<>();
        for (TableColumnModel column : config.getColumns()) {
            if (column.isMerge() && mergeColumn == null) {
                mergeColumn = column;
            } else if (column.isSplit() && splitColumn == null) {
                splitColumn = column;
            } else if (column.isGroup()) {
                groupColumns.add(column);
            }
        }
        DynamicObject[] rows = getData(context);
        Map<String, List<DynamicObject>> rowGroupObjMap = new LinkedHashMap<>();
        Map<String, DynamicObject> rowColumnUniqueGroupMap = new HashMap<>();
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = rows[i];
            // Without a merge column each row stands alone, unless group columns gather all rows into one group.
            String rowKey = mergeColumn != null ? row.getString(mergeColumn.getPro())
                    : groupColumns.isEmpty() ? String.valueOf(i) : "0";
            rowGroupObjMap.computeIfAbsent(rowKey, k -> new ArrayList<>()).add(row);
            for (TableColumnModel group : groupColumns) {
                String columnId = group.getId() + "_" + row.getString(group.getPro());
                groupColumnOf.putIfAbsent(columnId, group);
                groupTitles.putIfAbsent(columnId, StringUtils.isBlank(group.getTitlePro())
                        ? row.getString(group.getPro())
                        : String.valueOf(getVal(new TableFieldProModel(group.getTitlePro(), null, null), row)));
                rowColumnUniqueGroupMap.putIfAbsent(rowKey + "_" + columnId, row);
            }
        }
        // A value with no data row in a group gets an empty row: its cells stay blank.
        for (String rowKey : rowGroupObjMap.keySet()) {
            for (String columnId : groupColumnOf.keySet()) {
                rowColumnUniqueGroupMap.putIfAbsent(rowKey + "_" + columnId,
                        new DynamicObject(rows[0].getDynamicObjectType()));
            }
        }
        Set<String> columnGroupKeys = new LinkedHashSet<>(groupColumnOf.keySet());
        setRowData(context, mergeColumn, splitColumn, columnGroupKeys, rowColumnUniqueGroupMap, rowGroupObjMap);
        return new TableResult<>(true, toJson(context, splitColumn, columnGroupKeys), null);
    }

    /** The rows to show: the scheme's fields of the context's entity, by the context's and the scheme's filter. */
    public DynamicObject[] getData(TableContext context) {
        TableConfigModel config = context.getConfigModel();
        Set<String> selects = new LinkedHashSet<>();
        selects.add("id");
        for (TableColumnModel column : config.getColumns()) {
            if (StringUtils.isNotBlank(column.getPro())) {
                selects.add(column.getPro());
            }
            if (StringUtils.isNotBlank(column.getTitlePro())) {
                selects.add(column.getTitlePro());
            }
            column.getFields().forEach(field -> selects.add(field.getField()));
        }
        List<QFilter> filters = new ArrayList<>();
        if (context.getDataFilter() != null) {
            filters.add(context.getDataFilter());
        }
        if (config.getFilter() != null) {
            filters.add(config.getFilter());
        }
        return QueryServiceHelper.query(context.getEntityKey(), String.join(",", selects),
                filters.toArray(new QFilter[0]), config.getOrderBy(), getMaxSize(config)).toArray(new DynamicObject[0]);
    }

    /** The text of a field of a row: numbers to their scale, dates as days, references by name. */
    public Object getVal(TableFieldProModel column, DynamicObject row) {
        Object val = row.get(column.getField());
        if (val instanceof BigDecimal) {
            int scale = getOtherScale(column, row);
            if ("price".equals(column.getType()) || "amount".equals(column.getType())) {
                DynamicObject currency = getCurrency(row, column.getField());
                if (currency != null) {
                    scale = currency.getInt("price".equals(column.getType()) ? "priceprecision" : "amtprecision");
                }
            }
            return ((BigDecimal) val).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        }
        if (val instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) val);
        }
        if (val instanceof DynamicObject) {
            return ((DynamicObject) val).getString("name");
        }
        return val == null ? "" : val.toString();
    }

    /** The scale of a number that takes no currency precision: the value's own, without trailing zeros. */
    public int getOtherScale(TableFieldProModel column, DynamicObject row) {
        return Math.max(0, row.getBigDecimal(column.getField()).stripTrailingZeros().scale());
    }

    /** The currency of a row (its curr or currency reference), or null. */
    public DynamicObject getCurrency(DynamicObject row, String column) {
        Object currency = row.get("curr") != null ? row.get("curr") : row.get("currency");
        if (currency instanceof DynamicObject || currency == null) {
            return (DynamicObject) currency;
        }
        long id = DynamicObject.toBigDecimal(currency).longValue();
        return id == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(id, "bd_currency");
    }

    /** Fills the data model's rows: per group, one row per row layout, and the group's merge. */
    public void setRowData(TableContext context, TableColumnModel mergeColumnModel, TableColumnModel splitColumnModel,
            Set<String> columnGoupKeySet, Map<String, DynamicObject> rowColumnUniqueGroupMap,
            Map<String, List<DynamicObject>> rowGroupObjMap) {
        TableDataModel dataModel = context.getDataModel();
        List<List<TableColumnModel>> rowColumnPros =
                getRowColumnPros(context.getConfigModel(), mergeColumnModel, splitColumnModel, columnGoupKeySet);
        int seq = 1;
        int groupIndex = 0;
        for (Map.Entry<String, List<DynamicObject>> group : rowGroupObjMap.entrySet()) {
            dataModel.getRowMeregeList().add(getRowMergeModel(mergeColumnModel, groupIndex++, rowColumnPros.size()));
            for (List<TableColumnModel> columns : rowColumnPros) {
                TableRowModel row = new TableRowModel();
                row.setSeq(seq++);
                Map<String, Object> rowMap = new HashMap<>();
                for (TableColumnModel column : columns) {
                    if (column.isSplit()) {
                        rowMap.put(column.getId(), column.getName());
                    } else if (column.isGroup()) {
                        rowMap.put(column.getId(),
                                getGroupVal(column, rowColumnUniqueGroupMap.get(group.getKey() + "_" + column.getId())));
                    } else {
                        rowMap.put(column.getId(), getMergeColumnVal(column, group.getValue().get(0)));
                    }
                }
                row.setRow(rowMap);
                dataModel.getRowDatas().add(row);
            }
        }
    }

    /** The scheme's maximum number of rows, -1 for no limit. */
    protected int getMaxSize(TableConfigModel configModel) {
        return configModel.getMaxSize() > 0 ? configModel.getMaxSize() : -1;
    }

    /**
     * The columns of each row of a group, in the scheme's order: a split column takes the caption of the row's
     * field, a group column becomes one column per key, showing the row's field (its own fields without split).
     */
    protected List<List<TableColumnModel>> getRowColumnPros(TableConfigModel configModel,
            TableColumnModel mergeColumnModel, TableColumnModel splitColumnModel, Set<String> columnGoupKeySet) {
        List<TableFieldProModel> rowFields =
                splitColumnModel == null ? Collections.singletonList(null) : splitColumnModel.getFields();
        List<List<TableColumnModel>> rows = new ArrayList<>();
        for (TableFieldProModel rowField : rowFields) {
            List<TableColumnModel> columns = new ArrayList<>();
            for (TableColumnModel column : configModel.getColumns()) {
                if (column.isSplit()) {
                    columns.add(column == splitColumnModel ? column.copy(column.getId(), rowField.getName(), rowField)
                            : column);
                } else if (column.isGroup()) {
                    for (String key : columnGoupKeySet) {
                        if (groupColumnOf.get(key) == column) {
                            columns.add(column.copy(key, groupTitles.get(key), rowField));
                        }
                    }
                } else {
                    columns.add(column);
                }
            }
            rows.add(columns);
        }
        return rows;
    }

    /** The rows of the group at rowIndex, rowsPerGroup rows each, spanned by the merge columns. */
    protected TableRowMergeModel getRowMergeModel(TableColumnModel mergeColumnModel, int rowIndex, int rowsPerGroup) {
        return new TableRowMergeModel(rowIndex * rowsPerGroup, mergeColumnModel == null ? 1 : rowsPerGroup);
    }

    /** The column's fields of the row, joined by a space (its property when it has no fields). */
    protected Object getMergeColumnVal(TableColumnModel column, DynamicObject row) {
        if (column.getFields().isEmpty()) {
            return getVal(new TableFieldProModel(column.getPro(), null, null), row);
        }
        List<String> vals = new ArrayList<>();
        for (TableFieldProModel field : column.getFields()) {
            vals.add(String.valueOf(getVal(field, row)));
        }
        return String.join(" ", vals);
    }

    /** The text of a group cell: the column's field of the data row of its group and key. */
    protected String getGroupVal(TableColumnModel column, DynamicObject row) {
        return String.valueOf(getMergeColumnVal(column, row));
    }

    private String toJson(TableContext context, TableColumnModel splitColumn, Set<String> columnGroupKeys) {
        TableConfigModel config = context.getConfigModel();
        TableDataModel dataModel = context.getDataModel();
        JSONObject table = new JSONObject(true);
        table.put("title", config.getName());
        JSONArray columns = new JSONArray();
        List<String> mergeKeys = new ArrayList<>();
        for (TableColumnModel column : getRowColumnPros(config, null, splitColumn, columnGroupKeys).get(0)) {
            JSONObject col = new JSONObject(true);
            col.put("key", column.getId());
            col.put("name", column.isSplit() ? splitColumn.getName() : column.getName());
            columns.add(col);
            if (column.isMerge()) {
                mergeKeys.add(column.getId());
            }
        }
        table.put("columns", columns);
        JSONArray rows = new JSONArray();
        for (TableRowModel row : dataModel.getRowDatas()) {
            JSONObject r = new JSONObject(true);
            r.put("seq", row.getSeq());
            r.putAll(row.getRow());
            rows.add(r);
        }
        table.put("rows", rows);
        JSONArray merges = new JSONArray();
        for (TableRowMergeModel merge : dataModel.getRowMeregeList()) {
            for (String key : merge.getRowSpan() > 1 ? mergeKeys : Collections.<String>emptyList()) {
                JSONObject m = new JSONObject(true);
                m.put("columnKey", key);
                m.put("rowIndex", merge.getRowIndex());
                m.put("rowSpan", merge.getRowSpan());
                merges.add(m);
            }
        }
        table.put("merges", merges);
        JSONArray cells = new JSONArray();
        for (TableCellConfigModel cell : dataModel.getCellConfigList()) {
            JSONObject c = new JSONObject(true);
            c.put("columnKey", cell.getColumnKey());
            c.put("rowIndex", cell.getRowIndex());
            cells.add(c);
        }
        table.put("cellConfigs", cells);
        return table.toJSONString();
    }
}
