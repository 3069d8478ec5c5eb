// Stand-in for the host platform's bill plug-in base: a form plug-in that listens to the bill's main toolbar.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("tbmain");
    }
}
