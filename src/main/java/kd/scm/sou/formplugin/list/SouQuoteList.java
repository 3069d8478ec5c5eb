/*
 * Adds the effective-quote filter from SouPermUtil to the list's filters after the parent's, while
 * keeping the inherited SouListDataProvider.
 */
package kd.scm.sou.formplugin.list;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.scm.sou.common.SouPermUtil;

public class SouQuoteList extends SouCoreBillListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        qFilterList.add(SouPermUtil.getEffectiveQuoteFilter());
    }
}
