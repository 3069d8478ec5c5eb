// Stand-in for the host platform's MessageTypes constants.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
