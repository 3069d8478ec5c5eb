// Stand-in for the host platform's code rules: a running number per entity, kept in the store as a
// "bos_coderule_counter" object (entity, lastnumber).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {
    private static final String COUNTER = "bos_coderule_counter";

    /** The entity's next number: the entity id in capitals, a dash and six digits (SOU_COMPARE-000001). */
    public static synchronized String getNumber(String entity, DynamicObject bill, String orgId) {
        List<DynamicObject> found = Query.find(COUNTER, new QFilter("entity", "=", entity).toArray(), null);
        DynamicObject counter = found.isEmpty() ? Store.newObject(COUNTER) : Store.get().copy(found.get(0), false);
        counter.set("entity", entity);
        counter.set("lastnumber", counter.getLong("lastnumber") + 1);
        Store.get().save(counter);
        return String.format("%s-%06d", entity.toUpperCase(), counter.getLong("lastnumber"));
    }
}
