/*
 * Base form plugin that lets subclasses toggle two controls by whether a given list currently has
 * selected rows. Subclasses decide when to call them.
 */
package kd.scm.sou.formplugin.mobile;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

/**
 * 移动端单据列表基类：列表刷新后按列表的选中情况显示信息面板和批量操作工具栏
 */
public class CoreMobileBillList extends AbstractFormPlugin {

    /**
     * 信息面板（已选数据的提示），有选中行时显示
     */
    protected static final String INFO_PANEL = "infopanel";

    /**
     * 批量操作工具栏，有选中行时显示
     */
    protected static final String BATCH_TOOLBAR = "batchtoolbar";

    protected void initInfoVisible(BillList list) {
        // An empty selection hides the control, and any selected row shows it.
        this.getView().setVisible(!list.getSelectedRows().isEmpty(), INFO_PANEL);
    }

    protected void initBatchVisible(BillList list) {
        this.getView().setVisible(!list.getSelectedRows().isEmpty(), BATCH_TOOLBAR);
    }
}
