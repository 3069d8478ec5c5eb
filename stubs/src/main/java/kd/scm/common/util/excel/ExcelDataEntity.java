// TEMP
package kd.scm.common.util.excel;

import java.util.List;

public class ExcelDataEntity {
    public void setColumnKeyList(List<String> keys) {
    }

    public void setExcelHeader(List<String> titles) {
    }

    public void createCell(int sheet, int row, int column) {
    }

    public void setValueAt(int sheet, int row, int column, String value) {
    }
}
