// TEMP
package kd.bos.fileservice;

import java.io.OutputStream;

public class FileService {
    public void upload(String url, byte[] content) {
    }

    public void download(String url, OutputStream out, String userAgent) {
    }
}
