// Stand-in for the host platform's list plug-in events.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;

public interface IListPlugin {
    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    default void setFilter(SetFilterEvent e) {
    }
}
