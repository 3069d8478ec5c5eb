// Host stand-in: opens a form as the platform does, its view chosen by the show parameter.
package kd.bos.host;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class FormHost {
    private FormHost() {
    }

    /** Opens the form: its plug-ins from metadata/<formId>.json, then the platform's open sequence. */
    public static FormView open(FormShowParameter parameter) {
        FormView view = create(parameter);
        view.open();
        return view;
    }

    public static FormView create(FormShowParameter parameter) {
        if (parameter instanceof ListShowParameter) {
            return new ListView((ListShowParameter) parameter);
        }
        Meta meta = Meta.of(parameter.getFormId());
        if (parameter instanceof BillShowParameter || "bill".equals(meta.getJson().getString("type"))) {
            return new BillView(parameter, meta);
        }
        return new FormView(parameter, meta, new BillModel(meta.getType()));
    }
}
