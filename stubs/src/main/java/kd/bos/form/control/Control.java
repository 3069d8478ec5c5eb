// Stand-in for the host platform's form control: a key on a view, with click listeners.
package kd.bos.form.control;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.Listeners;

public class Control {
    private String key;
    private IFormView view;
    /**
     * Click listeners are only kept in this class; no method here calls them.
     */
    protected final List<ClickListener> clickListeners = new Listeners<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
