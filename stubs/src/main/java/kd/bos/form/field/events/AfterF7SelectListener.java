// Stand-in for the host platform's listener after rows were picked in an F7 list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
