// TEMP
package kd.bos.impt;

import java.io.InputStream;

public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) {
    }
}
