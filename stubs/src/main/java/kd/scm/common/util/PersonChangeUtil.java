// Stand-in for the maker's buyer change: the bill's operator group follows the buyer's.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class PersonChangeUtil {

    public static void personChange(IDataModel model, DynamicObject person) {
        model.setValue("operatorgroup", person == null ? null : person.get("operatorgrpid"));
    }
}
