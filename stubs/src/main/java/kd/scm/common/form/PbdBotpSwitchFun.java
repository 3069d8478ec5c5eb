// TEMP
// Stand-in for the maker's BOTP push switch: which bills may go together and which conversion rules a push may take.
package kd.scm.common.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The generic switch: bills pushed together must come from one inquiry (header inquiryno); the rules are the enabled
 * conversion rules (botp_convertrule) from the bill's entity to any target. Subclasses name another source field or
 * a target entity.
 */
public class PbdBotpSwitchFun {

    /** The header field holding the source of a bill; bills of different values cannot be pushed together. */
    public String getSourceField() {
        return "inquiryno";
    }

    /** The target entity of the push, or null for any target. */
    public String getTargetEntity(String operateKey) {
        return null;
    }

    /** The numbers of the enabled conversion rules from the source entity to the push's target. */
    public List<String> getRules(String sourceEntity, String operateKey) {
        QFilter filter = new QFilter("sourceentity", "=", sourceEntity).and("enable", "=", "1");
        String target = getTargetEntity(operateKey);
        if (target != null) {
            filter.and("targetentity", "=", target);
        }
        List<String> rules = new ArrayList<>();
        for (DynamicObject rule : QueryServiceHelper.query("botp_convertrule", "number", filter.toArray(), "number")) {
            rules.add(rule.getString("number"));
        }
        return rules;
    }
}
