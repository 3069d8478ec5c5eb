/*
 * Filters a mobile bill list by the selected tab. When a tab is selected, its key is stored in the
 * page cache under "activeTab" and the list is refreshed. The refresh calls setFilter, which reads
 * that key back through getQFilter and adds a bizstatus condition. The starting tab comes from the
 * "activeTab" custom parameter of the form's show parameter.
 */
package kd.scm.sou.formplugin.mobile;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BizStatusEnum;

public class SouMobileQuoteBillList extends CoreMobileBillList implements TabSelectListener, IListPlugin {


    /**
     * Only the three known keys are cached. Any other key keeps the previous cached tab, so the
     * list reloads with the old filter. Caching must happen before refresh because the reload
     * reads the cache.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // 记录当前选中的页签
        switch (tabKey) {
            case "noreceipt":
                getPageCache().put("activeTab", tabKey);
                break;
            case "nostorage":
                getPageCache().put("activeTab", tabKey);
                break;
            case "all":
                getPageCache().put("activeTab", tabKey);
                break;
            default:
                break;
        }
        BillList billList = this.getControl("billlistap");
        billList.refresh();
        initInfoVisible(billList);
        initBatchVisible(billList);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration tabSelected is never called, and switching tabs neither caches
        // the key nor reloads the list.
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        BillList billList = this.getControl("billlistap");
        billList.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
            }
        });
        billList.addListRowDoubleClickListener(new ListRowClickListener() {

        });
    }

    /**
     * The custom parameter may be absent. In that case getQFilter finds no cached tab and treats
     * it as "all".
     */
    public void afterCreateNewData(EventObject e) {
        String activeTab = (String) this.getView().getFormShowParameter().getCustomParam("activeTab");
        Tab tab = (Tab) this.getControl("tabap");
        tab.activeTab(activeTab);
        this.getPageCache().put("activeTab", activeTab);

        BillList billlistap = this.getControl("billlistap");
        if (billlistap != null) {
            billlistap.refresh();
            initInfoVisible(billlistap);
        }

    }

    /**
     * The filter is appended in place to the list's own filter collection. For "all" nothing is
     * added, so every bill the list would otherwise show stays visible.
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // 根据选中的tab页，设置过滤条件
        QFilter qFilter = this.getQFilter();
        if (qFilter != null) {
            qFilters.add(qFilter);
        }
    }

    private QFilter getQFilter() {
        String activeTab = this.getPageCache().get("activeTab");
        QFilter qFilter = null;
        // A missing cache value is read as "all", and unmatched keys fall through, so both yield a
        // null filter.
        switch (activeTab == null ? "all" : activeTab) {
            case "all":
                break;
            case "noreceipt":
                // "noreceipt" selects bills with the ENROLMENT status and "nostorage" selects
                // bills with the OPENEDTHEBID status.
                qFilter = new QFilter("bizstatus", QCP.equals, BizStatusEnum.ENROLMENT.getVal());
                break;
            case "nostorage":
                qFilter = new QFilter("bizstatus", QCP.equals, BizStatusEnum.OPENEDTHEBID.getVal());
                break;
        }
        return qFilter;
    }
}
