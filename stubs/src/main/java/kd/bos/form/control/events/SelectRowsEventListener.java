// Stand-in for the host platform's entry row selection listener.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    void selectRowsChange(SelectRowsEvent e);
}
