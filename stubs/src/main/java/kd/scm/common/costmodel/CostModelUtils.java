// Stand-in for the maker's cost-model helpers: the cost models a material may use, and the cost quotes
// (pbd_costquobill) of a quote entry shown in pbd_showquotation.
package kd.scm.common.costmodel;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostModelUtils {

    /** Enabled cost models of the material or of its material group. */
    public static QFilter getCostModelFilter(Long materialId, Long materialGroupId) {
        QFilter scope = new QFilter("material", "=", materialId).or(new QFilter("materialgroup", "=", materialGroupId));
        return new QFilter("enable", "=", "1").and(scope);
    }

    /** Opens the cost quotes of the quote entry, or says there are none. */
    public static void showcostlist(IFormView view, String quoteEntryId) {
        DynamicObjectCollection quotes = QueryServiceHelper.query("pbd_costquobill", "id,costmodel.id",
                new QFilter[] { new QFilter("quobillentryid", "=", quoteEntryId) });
        if (quotes.isEmpty()) {
            view.showMessage(ResManager.loadKDString("所选择的数据没有找到成本结构报价，请重新选择。", "CostModelUtils_0",
                    "scm-sou-formplugin"));
            return;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject quote : quotes) {
            ids.add(quote.getLong("id"));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pbd_showquotation");
        parameter.setCustomParam("costquobills", ids);
        parameter.setCustomParam("billtype", "sou_quote");
        parameter.setCustomParam("costmodelid", quotes.get(0).getString("costmodel.id"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
