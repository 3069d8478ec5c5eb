// Stand-in for the host platform's text field metadata: its maximum length.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<TextField> {
    private final int maxLength;

    public TextField(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }
}
