// Stand-in for the host platform's attachment panel: the attachments bound to it and its upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.host.Listeners;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new Listeners<>();
    private List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void bindData(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
    }

    /** The attachments bound last. */
    public List<Map<String, Object>> getAttachments() {
        return attachments;
    }

    /** The user uploads files to the panel: upload fires with their urls (or url records). */
    public void upload(Object... urls) {
        UploadEvent e = new UploadEvent(this, urls, getKey());
        uploadListeners.forEach(l -> l.upload(e));
    }

    /** The user removes uploaded files from the panel: remove fires with their urls (or url records). */
    public void remove(Object... urls) {
        UploadEvent e = new UploadEvent(this, urls, getKey());
        uploadListeners.forEach(l -> l.remove(e));
    }
}
