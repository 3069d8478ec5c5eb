// Stand-in for the maker's helpers that open forms, bills and lists from a view.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class OpenFormUtil {

    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            CloseCallBack closeCallBack) {
        view.showForm(BillFormUtil.assembleShowDynamicFormParam(formId, params, closeCallBack, showType));
    }

    /** Opens the bill of pkId in the given status, with its app id and caption where given. */
    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status,
            ShowType showType, String appId, String caption) {
        BillShowParameter parameter = BillFormUtil.assemble(new BillShowParameter(), formId, null, null, showType);
        parameter.setPkId(pkId);
        parameter.setBillStatus(status);
        parameter.setStatus(status == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW
                : status == BillOperationStatus.VIEW ? OperationStatus.VIEW : OperationStatus.EDIT);
        if (appId != null) {
            parameter.setAppId(appId);
        }
        if (caption != null) {
            parameter.setCaption(caption);
        }
        view.showForm(parameter);
    }

    /** Opens the list of the bill formId, filtered where a filter is given. */
    public static void openListPage(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            QFilter filter, CloseCallBack closeCallBack) {
        ListShowParameter parameter = BillFormUtil.assemble(new ListShowParameter(), "bos_list", params,
                closeCallBack, showType);
        parameter.setBillFormId(formId);
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        view.showForm(parameter);
    }
}
