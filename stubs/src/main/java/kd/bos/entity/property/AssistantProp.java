// Stand-in for the host platform's assistant-data field property: a reference to an assistant data item.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    public AssistantProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
