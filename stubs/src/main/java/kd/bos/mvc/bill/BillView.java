// Stand-in for the host platform's bill view: a new bill, or the bill of the primary key loaded from the store (a
// copy of it, without ids, when opened with "iscopy"); save, submit, audit, unaudit and delete act on it through the
// operation service; copy makes the shown bill a new copy of itself and marks the page as a copy ("iscopy").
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
        if (Boolean.TRUE.equals(parameter.getCustomParam("iscopy"))) {
            billModel().copy();
            fire(p -> p.afterCopyData(new EventObject(this)));
            return;
        }
        fire(p -> p.afterLoadData(new EventObject(this)));
    }

    @Override
    protected OperationResult dataOperation(String type, String operateKey, OperateOption option) {
        if ("copy".equals(type)) {
            parameter.setCustomParam("iscopy", true);
            billModel().copy();
            fire(p -> p.afterCopyData(new EventObject(this)));
            super.refresh();
            return new OperationResult();
        }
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
