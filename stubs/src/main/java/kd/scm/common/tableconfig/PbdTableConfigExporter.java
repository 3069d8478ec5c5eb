// Stand-in for the maker's table-config export: the tables written to one Excel workbook and downloaded.
package kd.scm.common.tableconfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/**
 * One sheet per table (named by its key, in the map's order): a header row of the column names, the rows, the
 * merges, and the configured cells filled yellow. The file is kept in the file service under a temporary url and
 * the client is sent a "download" action with that url.
 */
public class PbdTableConfigExporter {

    public void exportToExcel(IFormView view, Map<String, JSONObject> tables) {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            CellStyle headStyle = workbook.createCellStyle();
            Font bold = workbook.createFont();
            bold.setBold(true);
            headStyle.setFont(bold);
            CellStyle markStyle = workbook.createCellStyle();
            markStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
            markStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            for (Map.Entry<String, JSONObject> table : tables.entrySet()) {
                if (table.getValue() != null) {
                    writeSheet(workbook.createSheet(WorkbookUtil.createSafeSheetName(table.getKey())),
                            table.getValue(), headStyle, markStyle);
                }
            }
            workbook.write(out);
            String fileName = ResManager.loadKDString("比价明细", "PbdTableConfigExporter_0", "scm-sou-formplugin")
                    + ".xlsx";
            String url = "tempfile/" + UUID.randomUUID() + "/" + fileName;
            FileServiceFactory.getAttachmentFileService().upload(url, out.toByteArray());
            Map<String, Object> param = new HashMap<>(2);
            param.put("url", url);
            view.getService(IClientViewProxy.class).addAction("download", param);
        } catch (IOException e) {
            throw new KDBizException(e.toString());
        }
    }

    private void writeSheet(Sheet sheet, JSONObject table, CellStyle headStyle, CellStyle markStyle) {
        List<String> keys = new ArrayList<>();
        Row head = sheet.createRow(0);
        JSONArray columns = table.getJSONArray("columns");
        for (int i = 0; i < columns.size(); i++) {
            JSONObject column = columns.getJSONObject(i);
            keys.add(column.getString("key"));
            head.createCell(i).setCellValue(column.getString("name") == null ? "" : column.getString("name"));
            head.getCell(i).setCellStyle(headStyle);
        }
        JSONArray rows = table.getJSONArray("rows");
        for (int r = 0; r < rows.size(); r++) {
            Row row = sheet.createRow(r + 1);
            JSONObject data = rows.getJSONObject(r);
            for (int i = 0; i < keys.size(); i++) {
                String val = data.getString(keys.get(i));
                row.createCell(i).setCellValue(val == null ? "" : val);
            }
        }
        JSONArray merges = table.getJSONArray("merges");
        for (int m = 0; m < merges.size(); m++) {
            JSONObject merge = merges.getJSONObject(m);
            int col = keys.indexOf(merge.getString("columnKey"));
            int first = merge.getIntValue("rowIndex") + 1;
            int last = first + merge.getIntValue("rowSpan") - 1;
            if (col >= 0 && last > first) {
                sheet.addMergedRegion(new CellRangeAddress(first, last, col, col));
            }
        }
        JSONArray cells = table.getJSONArray("cellConfigs");
        for (int c = 0; c < cells.size(); c++) {
            JSONObject cell = cells.getJSONObject(c);
            int col = keys.indexOf(cell.getString("columnKey"));
            Row row = sheet.getRow(cell.getIntValue("rowIndex") + 1);
            if (col >= 0 && row != null) {
                row.getCell(col).setCellStyle(markStyle);
            }
        }
    }
}
