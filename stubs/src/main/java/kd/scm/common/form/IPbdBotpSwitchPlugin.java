// Stand-in for the maker's BOTP push switch of a bill or list plug-in: checks the selection, opens the switch form.
package kd.scm.common.form;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public interface IPbdBotpSwitchPlugin {
    /** The form the user picks the conversion rule of a push in. */
    String SWITCH_FORM = "pbd_botpswitch";

    IFormView getView();

    /**
     * Before a push: the selected list rows' bills, or the bill of a bill view. Returns '4' (push cancelled) when a
     * bill is not audited, '3' (push cancelled) when the bills come from different sources, '1' when the push has
     * more than one rule: it is cancelled and the switch form opens (custom params sourceentity, operatekey, billids,
     * entryids, rules; the given close call-back, may be null), else '0' and the push goes on.
     */
    default char showPbdBotpForm(BeforeDoOperationEventArgs args, CloseCallBack closeCallBack,
            PbdBotpSwitchFun switchFun) {
        IFormView view = getView();
        String entityId = view.getEntityId();
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        List<Object> billIds = new ArrayList<>();
        List<Object> entryIds = new ArrayList<>();
        List<DynamicObject> bills = new ArrayList<>();
        ListSelectedRowCollection selected = args.getListSelectedData();
        if (selected == null || selected.isEmpty()) {
            DynamicObject bill = view.getModel().getDataEntity(true);
            billIds.add(bill.getPkValue());
            bills.add(bill);
        } else {
            for (ListSelectedRow row : selected) {
                if (!billIds.contains(row.getPrimaryKeyValue())) {
                    billIds.add(row.getPrimaryKeyValue());
                }
                if (row.getEntryPrimaryKeyValue() != null) {
                    entryIds.add(row.getEntryPrimaryKeyValue());
                }
            }
            bills.addAll(QueryServiceHelper.query(entityId, "id,billstatus," + switchFun.getSourceField(),
                    new QFilter("id", "in", billIds).toArray()));
        }
        Set<String> sources = new HashSet<>();
        for (DynamicObject bill : bills) {
            // "C": audited
            if (!"C".equals(bill.getString("billstatus"))) {
                args.setCancel(true);
                return '4';
            }
            sources.add(bill.getString(switchFun.getSourceField()));
        }
        if (sources.size() > 1) {
            args.setCancel(true);
            return '3';
        }
        List<String> rules = switchFun.getRules(entityId, operateKey);
        if (rules.size() <= 1) {
            return '0';
        }
        args.setCancel(true);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SWITCH_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("sourceentity", entityId);
        parameter.setCustomParam("operatekey", operateKey);
        parameter.setCustomParam("billids", billIds);
        parameter.setCustomParam("entryids", entryIds);
        parameter.setCustomParam("rules", rules);
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(parameter);
        return '1';
    }
}
