// TEMP stand-in for the host platform's file service (h1a writes the real one).
package kd.bos.fileservice;

import java.io.OutputStream;

public interface FileService {
    void upload(String url, byte[] content);

    void download(String url, OutputStream out, String userAgent);
}
