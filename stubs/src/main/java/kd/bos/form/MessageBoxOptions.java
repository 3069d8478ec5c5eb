// Stand-in for the host platform's MessageBoxOptions constants.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
