// Stand-in for the maker's form helpers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillFormUtil {

    /** The show parameter of a form with the custom params, callback (may be null) and show type. */
    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> customParams,
            CloseCallBack closeCallBack, ShowType showType) {
        return assemble(new FormShowParameter(), formId, customParams, closeCallBack, showType);
    }

    /** The show parameter of the bill of pkId in the given status. */
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status,
            Object pkId, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        BillShowParameter parameter = assemble(new BillShowParameter(), formId, customParams, closeCallBack, showType);
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        parameter.setBillStatus(BillOperationStatus.valueOf(status.name()));
        return parameter;
    }

    static <T extends FormShowParameter> T assemble(T parameter, String formId, Map<String, Object> customParams,
            CloseCallBack closeCallBack, ShowType showType) {
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }

    /** Activates page tabPageKey of the tab control tabKey, where the form has it. */
    public static void activeTab(IFormView view, String tabKey, String tabPageKey) {
        Tab tab = view.getControl(tabKey);
        if (tab != null) {
            tab.activeTab(tabPageKey);
        }
    }

    /** Clears the source fields (src...) and the source links of the entry's rows, as for a copied bill. */
    public static void clearSrcPro(IDataModel model, String entryKey) {
        EntityType entry = model.getDataEntityType().getAllEntities().get(entryKey);
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            List<String> fields = new ArrayList<>(row.values().keySet());
            if (entry != null) {
                fields.addAll(DynamicObjectUtil.getEntryentityProperties(entry));
            }
            for (String field : fields) {
                if (field.startsWith("src")) {
                    row.set(field, null);
                }
            }
            row.getDynamicObjectCollection(entryKey + "_lk").clear();
        }
    }

    /** The bill of the one row selected in the list, loaded whole; with none or several a tip and null. */
    public static DynamicObject getSelectData(IFormView listView, String entityId) {
        BillList list = listView.getControl("billlistap");
        Object[] pks = list == null ? new Object[0] : list.getSelectedRows().getPrimaryKeyValues();
        if (pks.length != 1) {
            listView.showTipNotification(ResManager.loadKDString("请选择一条数据。", "BillFormUtil_0",
                    "scm-sou-formplugin"));
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(pks[0], entityId);
    }

    /** As getSelectData(listView, entityId): the loaded bill holds every entry, so also the given ones. */
    public static DynamicObject getSelectData(IFormView listView, String entityId, List<String> entryKeys) {
        return getSelectData(listView, entityId);
    }
}
