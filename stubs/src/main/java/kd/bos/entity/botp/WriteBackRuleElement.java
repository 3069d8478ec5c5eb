// Stand-in for the host platform's write-back rule: the source entity a target writes back to.
package kd.bos.entity.botp;

public class WriteBackRuleElement {
    private final String sourceEntityNumber;

    public WriteBackRuleElement(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }
}
