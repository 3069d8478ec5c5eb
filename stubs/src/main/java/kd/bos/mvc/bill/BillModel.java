// Stand-in for the host platform's bill data model: a bill loaded from or new for the store, or copied.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.host.Store;

public class BillModel extends AbstractFormDataModel {

    public BillModel(MainEntityType type) {
        super(type);
    }

    public void load(Object pk) {
        DynamicObject bill = Store.get().find(type.getName(), pk);
        if (bill != null) {
            setDataEntity(bill);
        }
    }

    /** The bill becomes a new one copied from the current: the same values without ids (header, entries). */
    public void copy() {
        DynamicObject copy = Store.get().copy(dataEntity, false);
        dropIds(copy);
        setDataEntity(copy);
    }

    private static void dropIds(DynamicObject obj) {
        obj.values().remove("id");
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(BillModel::dropIds);
            }
        }
    }

    public Object getPKValue() {
        return dataEntity.getPkValue();
    }
}
