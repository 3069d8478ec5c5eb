// Stand-in for the host platform's currency field property: a reference to a currency.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
    public CurrencyProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
