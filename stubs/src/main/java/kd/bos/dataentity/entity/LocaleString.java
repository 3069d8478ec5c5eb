// Stand-in for the host platform's multi-language text: one language kept.
package kd.bos.dataentity.entity;

public class LocaleString {
    private String value;

    public LocaleString() {
        this("");
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public String getLocaleValue_zh_CN() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
