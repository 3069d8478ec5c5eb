// Stand-in for the host platform's base-data (F7) field editor with its select listeners.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.Listeners;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new Listeners<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new Listeners<>();
    private boolean clicked;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    /** Opens the selection list, as a click on the field does. */
    public void click() {
        clicked = true;
    }

    public boolean isClicked() {
        return clicked;
    }
}
