// Stand-in for the maker's Excel download: the workbook written as an xlsx file to the host file store, its url
// kept in the view's page cache under EXPORT_URL for the client (or a run) to download.
package kd.scm.common.util.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;

public class ExcelUtil {
    /** Page-cache key of the url of the last exported file. */
    public static final String EXPORT_URL = "exportexcelurl";

    public static void exportExcel(IFormView view, ExcelDataEntity excel) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        excel.getWorkbook().write(out);
        String url = "tempfile/" + view.getPageId() + "/"
                + (excel.getFileName() == null ? "export.xlsx" : excel.getFileName());
        FileServiceFactory.getAttachmentFileService().upload(url, out.toByteArray());
        view.getPageCache().put(EXPORT_URL, url);
    }
}
