/*
 * Opens the sou_contactupgrade page, runs upgradecontactjob and checks the job's JSON result
 * message. It then opens a second page and clicks the job notice there, which clears the task and
 * shows the finished-job message.
 */
package kd.scm.sou.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.form.JobForm;

class SouContactUpgradeJobFormPluginTest {

    private static FormView page() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("sou_contactupgrade");
        return FormHost.open(param);
    }

    @Test
    void theUpgradeJobRunsAndItsResultIsShownWhenItEndsAndOnItsNotice() {
        // Resetting the Store first ensures the notice sees only this test's job.
        Store.reset();
        FormView view = page();

        view.invokeOperation("upgradecontactjob");

        assertEquals("{\"success\":\"true\"}", view.getMessages("message").get(0));
        FormView main = page();
        assertTrue(JobForm.clickNotice(main).isClearTask());
        assertEquals("[任务已经结束，可以在此处打开结果查看界面。]", main.getMessages("message").toString());
    }
}
