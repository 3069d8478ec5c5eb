// Stand-in for the maker's entry Excel export/import base of bill plug-ins: the main toolbar item "exportdata"
// writes the entry to an xlsx file (ExcelUtil), an upload with callback key "importdata" reads one back into the rows.
package kd.scm.common.datahandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.impt.ExcelReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;

public abstract class AbstractBillImportEdit extends AbstractBillPlugIn implements UploadListener {
    /** Toolbar item that exports the entry. */
    public static final String EXPORT_ITEM = "exportdata";
    /** Callback key of the upload that imports a file. */
    public static final String IMPORT_KEY = "importdata";
    private static final String PROJECT = "scm-sou-formplugin";

    /** Assistant-data columns of the file read: column -> {"assistant_type", "assistant_key"}. */
    protected Map<String, Map<String, String>> assistantProMap = new HashMap<>();
    /** Base-data columns of the file read: column -> base-data entity. */
    protected Map<String, String> bdProMap = new HashMap<>();

    /** The entry exported and imported. */
    public abstract String getEntryKey();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = getControl("tbmain");
        if (toolbar != null) {
            toolbar.addUploadListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (EXPORT_ITEM.equals(evt.getItemKey())) {
            try {
                exportData();
            } catch (IOException e) {
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("引出失败：%1$s", "AbstractBillImportEdit_0", PROJECT), e.getMessage()));
            }
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        if (IMPORT_KEY.equals(evt.getCallbackKey()) && evt.getUrls() != null && evt.getUrls().length > 0) {
            importData(String.valueOf(evt.getUrls()[0]));
        }
    }

    // ---- export ----

    /** setColumn, setExcelHeader, the header comments, then getRowVal for every cell, written as a file. */
    protected void exportData() throws IOException {
        ExcelDataEntity excel = new ExcelDataEntity();
        excel.setAddColumnKeyToHeader(true);
        setColumn(excel);
        setExcelHeader(excel, getModel());
        Map<String, String> comments = new HashMap<>();
        addComment(comments);
        setColumnComment(excel, comments);
        List<String> columns = excel.getColumnKeyList();
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        for (int i = 0; i < rows.size(); i++) {
            for (int c = 0; c < columns.size(); c++) {
                Object val = getRowVal(rows.get(i), columns.get(c), i);
                excel.setValueAt(0, i + 1, c, val == null ? ""
                        : val instanceof BigDecimal ? ((BigDecimal) val).toPlainString() : String.valueOf(val));
            }
        }
        String billNo = getModel().getDataEntity().getString("billno");
        excel.setFileName((billNo.isEmpty() ? getEntryKey() : billNo) + ".xlsx");
        ExcelUtil.exportExcel(getView(), excel);
    }

    /** The export columns: the fields of the entry, in their order. */
    protected void setColumn(ExcelDataEntity excel) {
        List<String> columns = new ArrayList<>();
        EntityType entry = getModel().getDataEntityType().getAllEntities().get(getEntryKey());
        if (entry != null) {
            for (IDataEntityProperty pro : entry.getProperties()) {
                if (!(pro instanceof EntryProp)) {
                    columns.add(pro.getName());
                }
            }
        }
        excel.setColumnKeyList(columns);
    }

    /** Drops the columns that are no field of the bill. */
    protected void removeUnValidColumnKey(ExcelDataEntity excel) {
        excel.setColumnKeyList(excel.getColumnKeyList().stream().filter(column -> findPro(column) != null)
                .collect(Collectors.toList()));
    }

    /** Header titles: display name ("*" first for a must-input column, "${key}" after when asked), must-input in red. */
    protected void setExcelHeader(ExcelDataEntity excel, IDataModel model) throws IOException {
        List<String> titles = new ArrayList<>();
        List<Integer> mustInput = new ArrayList<>();
        List<String> columns = excel.getColumnKeyList();
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            IDataEntityProperty pro = findPro(column);
            StringBuilder title = new StringBuilder();
            if (getMustInputProMap().containsKey(column)) {
                title.append('*');
                mustInput.add(i);
            }
            title.append(pro == null ? column : pro.getDisplayName().getLocaleValue());
            if (excel.isAddColumnKeyToHeader()) {
                title.append("${").append(column).append('}');
            }
            titles.add(title.toString());
        }
        excel.setExcelHeader(titles);
        setColumnTitleColor(excel, mustInput);
    }

    /** Header cell comments: column -> text. */
    protected void addComment(Map<String, String> commentMap) {
    }

    /** Colours the titles of the header columns given red. */
    protected void setColumnTitleColor(ExcelDataEntity excel, List<Integer> columnIndexes) {
        Workbook workbook = excel.getWorkbook();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);
        Row header = workbook.getSheetAt(0).getRow(0);
        for (int index : columnIndexes) {
            Cell cell = header == null ? null : header.getCell(index);
            if (cell != null) {
                cell.setCellStyle(style);
            }
        }
    }

    private static void setColumnComment(ExcelDataEntity excel, Map<String, String> comments) {
        Sheet sheet = excel.getWorkbook().getSheetAt(0);
        CreationHelper factory = excel.getWorkbook().getCreationHelper();
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        List<String> columns = excel.getColumnKeyList();
        for (int i = 0; i < columns.size(); i++) {
            String text = comments.get(columns.get(i));
            Cell cell = sheet.getRow(0) == null ? null : sheet.getRow(0).getCell(i);
            if (text != null && cell != null) {
                ClientAnchor anchor = factory.createClientAnchor();
                anchor.setCol1(i);
                anchor.setCol2(i + 3);
                anchor.setRow1(0);
                anchor.setRow2(4);
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(factory.createRichTextString(text));
                cell.setCellComment(comment);
            }
        }
    }

    /** Export text of a cell: a reference by its getBdPro property, a decimal at getScale, else the value. */
    public Object getRowVal(DynamicObject row, String column, int rowIndex) {
        Object val = row.get(column);
        if (val instanceof DynamicObject) {
            String bdPro = getBdPro(column);
            return bdPro.isEmpty() ? "" : ((DynamicObject) val).get(bdPro);
        }
        if (val instanceof BigDecimal) {
            return ((BigDecimal) val).setScale(getScale(row, column, rowIndex), RoundingMode.HALF_UP);
        }
        return val == null ? "" : val;
    }

    /** Decimal scale of a cell. */
    public int getScale(DynamicObject row, String column, int rowIndex) {
        return 6;
    }

    /** The base-data property a reference column is written and matched by. */
    protected String getBdPro(String column) {
        return "number";
    }

    /** Must-input columns -> titles. */
    public Map<String, String> getMustInputProMap() {
        return new HashMap<>();
    }

    // ---- import ----

    /**
     * Reads the file, validateImportData, matches each data row to an entry row by the unique columns (a new row
     * when none matches and isAddNew()), converts every cell with getVal and sets the values of a row whose cells
     * all convert; reports the rows left out, then afterImport().
     */
    protected void importData(String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileServiceFactory.getAttachmentFileService().download(url, out, "httpclient");
        DataImportSheetHandler handler = new DataImportSheetHandler();
        new ExcelReader().read(new ByteArrayInputStream(out.toByteArray()), handler);
        if (!validateImportData(handler)) {
            return;
        }
        List<Map<Integer, String>> sheetRows = new ArrayList<>(handler.getRows().values());
        List<Integer> sheetIndexes = new ArrayList<>(handler.getRows().keySet());
        Map<Integer, String> columns = columnKeys(sheetRows.get(0));
        fillProMaps(columns.values());
        List<String> uniqueColumns = getUniqueColumnList();
        Map<String, DynamicObject> keyToRow = new HashMap<>();
        Map<String, Integer> keyToIndex = new HashMap<>();
        groupEntryData(keyToRow, keyToIndex);
        IDataModel model = getModel();
        StringBuilder errors = new StringBuilder();
        int imported = 0;
        for (int r = 1; r < sheetRows.size(); r++) {
            Map<Integer, String> cells = sheetRows.get(r);
            if (cells.values().stream().allMatch(text -> text == null || text.trim().isEmpty())) {
                continue;
            }
            Map<String, String> byColumn = new HashMap<>();
            columns.forEach((c, column) -> byColumn.put(column, cells.get(c) == null ? "" : cells.get(c).trim()));
            String key = uniqueColumns.stream().map(byColumn::get).collect(Collectors.joining("#"));
            Integer rowIndex = uniqueColumns.isEmpty() ? null : keyToIndex.get(key);
            String rowLabel = String.format(ResManager.loadKDString("第%1$s行：", "AbstractBillImportEdit_1", PROJECT),
                    sheetIndexes.get(r) + 1);
            if (rowIndex == null && !isAddNew()) {
                errors.append(rowLabel).append(ResManager.loadKDString("没有找到匹配的分录。", "AbstractBillImportEdit_2",
                        PROJECT)).append('\n');
                continue;
            }
            StringBuilder msg = new StringBuilder();
            Map<String, Object> values = new LinkedHashMap<>();
            for (String column : columns.values()) {
                if (uniqueColumns.contains(column) && findPro(column) == null) {
                    continue;
                }
                Object val = getVal(column, rowIndex == null ? -1 : rowIndex, byColumn.get(column), msg);
                if (val != null) {
                    values.put(column, val);
                }
            }
            if (msg.length() > 0) {
                errors.append(rowLabel).append(msg);
                continue;
            }
            int index = rowIndex != null ? rowIndex : model.createNewEntryRow(getEntryKey());
            values.forEach((column, val) -> model.setValue(column, val, index));
            imported++;
        }
        String done = String.format(ResManager.loadKDString("引入成功%1$s行。", "AbstractBillImportEdit_3", PROJECT), imported);
        if (errors.length() > 0) {
            getView().showMessage(done + ResManager.loadKDString("以下数据未引入：", "AbstractBillImportEdit_4", PROJECT)
                    + '\n' + errors);
        } else {
            getView().showSuccessNotification(done);
        }
        afterImport();
    }

    /** Column index -> key of the header titles that end with "${key}". */
    private static Map<Integer, String> columnKeys(Map<Integer, String> header) {
        Map<Integer, String> columns = new LinkedHashMap<>();
        header.forEach((index, title) -> {
            int start = title == null ? -1 : title.lastIndexOf("${");
            if (start >= 0 && title.endsWith("}")) {
                columns.put(index, title.substring(start + 2, title.length() - 1));
            }
        });
        return columns;
    }

    private void fillProMaps(Iterable<String> columns) {
        assistantProMap.clear();
        bdProMap.clear();
        for (String column : columns) {
            IDataEntityProperty pro = findPro(column);
            if (pro instanceof AssistantProp) {
                Map<String, String> assistant = new HashMap<>();
                assistant.put("assistant_type", "0");
                assistant.put("assistant_key", ((BasedataProp) pro).getBaseEntityId());
                assistantProMap.put(column, assistant);
            } else if (pro instanceof BasedataProp) {
                bdProMap.put(column, ((BasedataProp) pro).getBaseEntityId());
            }
        }
    }

    /** The file needs a data row and every unique column; false stops the import with a tip. */
    protected boolean validateImportData(DataImportSheetHandler handler) {
        if (handler.getRows().size() < 2) {
            getView().showTipNotification(ResManager.loadKDString("没有可引入的数据。", "AbstractBillImportEdit_5", PROJECT));
            return false;
        }
        Map<Integer, String> columns = columnKeys(handler.getRows().values().iterator().next());
        for (String column : getUniqueColumnList()) {
            if (!columns.containsValue(column)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("引入文件缺少列“%1$s”。",
                        "AbstractBillImportEdit_6", PROJECT), column));
                return false;
            }
        }
        return true;
    }

    /** Value of a cell for the column: null leaves the field; problems are appended to msg. */
    protected Object getVal(String column, int rowIndex, Object cellVal, StringBuilder msg) {
        String text = cellVal == null ? "" : String.valueOf(cellVal).trim();
        IDataEntityProperty pro = findPro(column);
        if (text.isEmpty() || pro == null) {
            return null;
        }
        if (assistantProMap.containsKey(column)) {
            Map<String, String> assistant = assistantProMap.get(column);
            return getAssistantBdVal(column, assistant.get("assistant_key"),
                    Long.parseLong(assistant.get("assistant_type")), text);
        }
        if (bdProMap.containsKey(column)) {
            return getBdVal(column, bdProMap.get(column), text);
        }
        if (pro instanceof DecimalProp) {
            try {
                return new BigDecimal(text);
            } catch (NumberFormatException e) {
                msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不符合小数格式。", "AbstractBillImportEdit_7",
                        PROJECT), pro.getDisplayName().getLocaleValue())).append('\n');
                return null;
            }
        }
        return text;
    }

    /** Id of the base data of the entity whose number is the cell text, else 0L. */
    protected Object getBdVal(String column, String bdKey, Object val) {
        DynamicObject obj = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[] { new QFilter("number", "=", val) });
        return obj == null ? 0L : obj.get("id");
    }

    /** Id of the assistant data (of the group assistantType, any when 0) whose number is the cell text, else 0L. */
    protected Object getAssistantBdVal(String column, String assistantKey, long assistantType, Object val) {
        QFilter filter = new QFilter("number", "=", val);
        if (assistantType != 0L) {
            filter.and(new QFilter("group", "=", assistantType));
        }
        DynamicObject obj = QueryServiceHelper.queryOne(assistantKey, "id", new QFilter[] { filter });
        return obj == null ? 0L : obj.get("id");
    }

    /** Whether a data row that matches no entry row is added as a new row. */
    protected boolean isAddNew() {
        return true;
    }

    /** The columns that match a data row to an entry row. */
    protected List<String> getUniqueColumnList() {
        List<String> uniqueColumns = new ArrayList<>();
        addUniqueColumn(uniqueColumns);
        return uniqueColumns;
    }

    protected void addUniqueColumn(List<String> uniqueColumns) {
    }

    /** Indexes the entry rows by their unique-column key, and their row index. */
    protected void groupEntryData(Map<String, DynamicObject> keyToRow, Map<String, Integer> keyToIndex) {
        List<String> uniqueColumns = getUniqueColumnList();
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        for (int i = 0; i < rows.size(); i++) {
            String key = getGroupVal(rows.get(i), uniqueColumns);
            keyToRow.put(key, rows.get(i));
            keyToIndex.put(key, i);
        }
    }

    protected String getGroupVal(DynamicObject row, List<String> columns) {
        return columns.stream().map(column -> getGroupVal(row, column)).collect(Collectors.joining("#"));
    }

    /** Key value of a row's column: a reference by its getBdPro property, a decimal without trailing zeros. */
    protected String getGroupVal(DynamicObject row, String property) {
        Object val = row.get(property);
        if (val instanceof DynamicObject) {
            String bdPro = getBdPro(property);
            return bdPro.isEmpty() ? String.valueOf(((DynamicObject) val).getPkValue()) : ((DynamicObject) val).getString(bdPro);
        }
        if (val instanceof BigDecimal) {
            return ((BigDecimal) val).stripTrailingZeros().toPlainString();
        }
        return val == null ? "" : String.valueOf(val);
    }

    protected void afterImport() {
        getView().updateView(getEntryKey());
    }

    // ---- helpers ----

    /** The entry's property of a column, else the bill's. */
    protected IDataEntityProperty findPro(String column) {
        EntityType entry = getModel().getDataEntityType().getAllEntities().get(getEntryKey());
        IDataEntityProperty pro = entry == null ? null : entry.getProperties().get(column);
        return pro != null ? pro : getModel().getDataEntityType().findProperty(column);
    }

    /** The currency of a row's prices: its quotecurr, else the header curr. */
    protected DynamicObject getCurrency(int rowIndex) {
        DynamicObject row = getModel().getEntryRowEntity(getEntryKey(), rowIndex);
        DynamicObject curr = row == null ? null : row.getDynamicObject("quotecurr");
        return curr != null ? curr : getModel().getDataEntity().getDynamicObject("curr");
    }
}
