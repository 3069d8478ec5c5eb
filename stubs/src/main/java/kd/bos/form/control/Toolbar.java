// Stand-in for the host platform's toolbar: item-click and upload listeners.
package kd.bos.form.control;

import java.util.List;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.host.Listeners;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new Listeners<>();
    private final List<UploadListener> uploadListeners = new Listeners<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The user uploads files through the toolbar item of the callback key: upload fires with their urls. */
    public void upload(String callbackKey, Object... urls) {
        UploadEvent e = new UploadEvent(this, urls, callbackKey);
        uploadListeners.forEach(l -> l.upload(e));
    }
}
