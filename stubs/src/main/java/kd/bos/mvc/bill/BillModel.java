// Stand-in for the host platform's bill data model: a bill loaded from or new for the store.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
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

    public Object getPKValue() {
        return dataEntity.getPkValue();
    }
}
