// Stand-in for the maker's home-card base: the subclass sets pageKey and qFilter in initialize; on binding the card
// shows the number of pageKey bills meeting qFilter in field "count" and lists them (billid, billno, newest first)
// in entry "entryentity".
package kd.scm.common.parent;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScmCardTplPlugin extends AbstractFormPlugin {
    /** The entity of the bills the card shows. */
    protected String pageKey;
    /** The filter of the bills the card shows; null shows all. */
    protected QFilter qFilter;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (pageKey == null) {
            return;
        }
        DynamicObjectCollection bills = QueryServiceHelper.query(pageKey, "id,billno",
                qFilter == null ? new QFilter[0] : new QFilter[] { qFilter }, "id desc");
        getModel().setValue("count", bills.size());
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        rows.clear();
        for (DynamicObject bill : bills) {
            DynamicObject row = rows.addNew();
            row.set("billid", bill.get("id"));
            row.set("billno", bill.get("billno"));
        }
    }
}
