package kd.scm.sou.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouContactUpgradeJobFormPluginTest {

    @Test
    void theUpgradeJobRunsAndItsResultIsShownWhenItEnds() {
        Store.reset();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("sou_contactupgrade");
        FormView view = FormHost.open(param);

        view.invokeOperation("upgradecontactjob");

        assertEquals("{\"success\":\"true\"}", view.getMessages("message").get(0));
    }
}
