// Stand-in for the maker's form helpers.
package kd.scm.common.util;

import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;

public class BillFormUtil {

    /** Activates page tabPageKey of the tab control tabKey, where the form has it. */
    public static void activeTab(IFormView view, String tabKey, String tabPageKey) {
        Tab tab = view.getControl(tabKey);
        if (tab != null) {
            tab.activeTab(tabPageKey);
        }
    }
}
