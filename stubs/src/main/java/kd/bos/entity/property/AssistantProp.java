// TEMP
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    public AssistantProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
