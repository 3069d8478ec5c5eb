// TEMP
// Stand-in (owner h1a) for the host platform's control metadata.
package kd.bos.metadata.form;

public class ControlAp<T> {

    public String getKey() {
        return null;
    }
}
