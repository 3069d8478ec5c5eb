// Stand-in for the host platform's multi-language text field property: its values are OrmLocaleValue.
package kd.bos.entity.property;

public class MultiLangTextProp extends TextProp {
    public MultiLangTextProp(String name) {
        super(name);
    }
}
