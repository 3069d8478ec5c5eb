// Stand-in for the host platform's tab control: the active tab and tab-select listeners.
package kd.bos.form.container;

import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.host.Listeners;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new Listeners<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The user selects a tab. */
    public void select(String tabKey) {
        currentTab = tabKey;
        listeners.forEach(l -> l.tabSelected(new TabSelectEvent(this, tabKey)));
    }
}
