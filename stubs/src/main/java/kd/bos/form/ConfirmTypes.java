// Stand-in for the host platform's ConfirmTypes constants.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Wait, Save, Delete
}
