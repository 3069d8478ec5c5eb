// Stand-in for the host platform's bill view: a new bill, or the bill of the primary key loaded from the store;
// save, submit, audit, unaudit and delete act on it through the operation service.
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Meta;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BillView extends FormView {

    public BillView(FormShowParameter parameter, Meta meta) {
        super(parameter, meta, new BillModel(meta.getType()));
    }

    private BillModel billModel() {
        return (BillModel) model;
    }

    @Override
    protected void createData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk == null || "0".equals(String.valueOf(pk))) {
            super.createData();
            return;
        }
        billModel().load(pk);
        fire(p -> p.afterLoadData(new EventObject(this)));
    }

    @Override
    protected OperationResult dataOperation(String type, String operateKey, OperateOption option) {
        DynamicObject bill = model.getDataEntity(true);
        OperationResult result = OperationServiceHelper.executeOperate(type, getEntityId(), new DynamicObject[] { bill },
                option);
        model.setDataChanged(false);
        return result;
    }

    @Override
    protected void refresh() {
        if (billModel().getPKValue() != null && !"0".equals(String.valueOf(billModel().getPKValue()))) {
            billModel().load(billModel().getPKValue());
        }
        super.refresh();
    }
}
