// Stand-in for the host platform's MessageBoxResult constants.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
