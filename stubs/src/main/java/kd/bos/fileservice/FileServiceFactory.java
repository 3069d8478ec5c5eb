// TEMP stand-in for the host platform's file service factory (h1a writes the real one).
package kd.bos.fileservice;

import java.io.OutputStream;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService() {
            @Override
            public void upload(String url, byte[] content) {
            }

            @Override
            public void download(String url, OutputStream out, String userAgent) {
            }
        };
    }
}
