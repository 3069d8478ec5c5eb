/*
 * Makes the list read its rows through SouListDataProvider, installed before the list creates its
 * data provider; SouQuoteList inherits this.
 */
package kd.scm.sou.formplugin.list;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SouCoreBillListPlugin extends AbstractListPlugin {
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new SouListDataProvider());
    }
}
