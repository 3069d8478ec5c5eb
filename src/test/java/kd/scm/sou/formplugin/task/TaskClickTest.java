/*
 * Checks SouContactUpgradeTaskClick, the handler a scheduled task's click is passed to. While the
 * task runs, it must open the sch_taskprogress form once, modally, on the parent page that started
 * the task. When that page is gone, it must only put a message on the main page. The click helper
 * initialises the handler with a job in app sou, a task t1 and a close callback before clicking.
 */
package kd.scm.sou.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

class TaskClickTest {

    private static FormView page() {
        // Both pages are opened on the same form id; the only difference between them is whether a
        // page is passed as main or as parent.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("sou_contactupgrade");
        return FormHost.open(param);
    }

    private static ClickEventArgs click(AbstractTaskClick handler, FormView main, FormView parent) {
        JobInfo job = new JobInfo();
        job.setAppId("sou");
        JobFormInfo info = new JobFormInfo(job);
        info.setCaption("upgrade");
        info.setCloseCallBack(new CloseCallBack("x", "taskcloseback"));
        TaskInfo task = new TaskInfo();
        task.setId("t1");
        // A task that has not ended is the case in which a progress form is expected.
        task.setTaskEnd(false);
        handler.init(info, task, main, parent);
        ClickEventArgs args = new ClickEventArgs();
        handler.click(args);
        return args;
    }

    @Test
    void aRunningTaskOpensOneModalProgressFormOnTheStartingPage() {
        FormView main = page();
        FormView parent = page();
        SouContactUpgradeTaskClick handler = new SouContactUpgradeTaskClick();

        click(handler, main, parent);
        // A second click on the same handler must not open another form, hence the expected count
        // of one shown form.
        handler.click(new ClickEventArgs());

        assertEquals(1, parent.getShownForms().size());
        FormShowParameter progress = parent.getLastShownForm().getFormShowParameter();
        assertEquals("sch_taskprogress", progress.getFormId());
        assertEquals(ShowType.Modal, progress.getOpenStyle().getShowType());
        // The task id and the job's app id set in the click helper are expected to reach the
        // progress form as custom parameters.
        assertEquals("t1", progress.getCustomParam("sch_taskid"));
        assertEquals("sou", progress.getCustomParam("ServiceAppId"));
    }

    @Test
    void aClosedStartPageOnlyShowsAMessage() {
        FormView main = page();
        // A null parent stands for a starting page that has been closed.
        ClickEventArgs closed = click(new SouContactUpgradeTaskClick(), main, null);
        assertEquals("启动任务的页面已经关闭，不能再打开进度界面。", main.getMessages().get(0));
        assertNull(main.getLastShownForm());
        // The click on a closed page is expected to leave isClearTask false.
        assertEquals(false, closed.isClearTask());
    }
}
