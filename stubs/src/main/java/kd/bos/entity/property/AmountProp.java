// Stand-in for the host platform's amount field property: a decimal field.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    public AmountProp(String name) {
        super(name);
    }
}
