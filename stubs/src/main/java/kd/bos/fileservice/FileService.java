// Stand-in for the host platform's file service: files kept by URL in the host file store (Store.files).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import kd.bos.host.Store;

public class FileService {

    /** Keeps a file under the URL (a host method for tests and runs). */
    public void upload(String url, byte[] content) {
        Store.get().files.put(url, content.clone());
    }

    /** Writes the file kept under the URL to the stream; a URL with no file is an error. */
    public void download(String url, OutputStream out, String userAgent) {
        byte[] content = Store.get().files.get(url);
        if (content == null) {
            throw new IllegalArgumentException("no file at " + url);
        }
        try {
            out.write(content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
