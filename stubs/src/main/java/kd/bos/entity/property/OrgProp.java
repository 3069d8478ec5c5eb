// Stand-in for the host platform's organization field property: a reference to an org.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    public OrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
