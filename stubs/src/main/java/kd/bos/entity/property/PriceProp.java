// Stand-in for the host platform's price field property: a decimal field.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
    public PriceProp(String name) {
        super(name);
    }
}
