// Stand-in for the host platform's realtime job form: the task runs at once in this JVM, its task record
// reaches the close callback as {"taskinfo": json}, and a click on the job's notice calls the job's click class.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.host.Plugins;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.event.ClickEventArgs;

public class JobForm {
    private static TaskInfo lastTask;
    private static JobFormInfo lastJob;
    private static IFormView lastView;

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        // Caption, canStop and canBackground are ignored here, unlike on the platform, which shows
        // a progress page while the job runs.
        AbstractTask task = Plugins.create(jobFormInfo.getJobInfo().getTaskClassname());
        task.execute(RequestContext.get(), jobFormInfo.getJobInfo().getParams());
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(jobFormInfo.getJobInfo().getId());
        taskInfo.setTaskEnd(true);
        taskInfo.setData(task.getCustomData() == null ? null : SerializationUtils.toJsonString(task.getCustomData()));
        lastTask = taskInfo;
        lastJob = jobFormInfo;
        lastView = view;
        if (jobFormInfo.getCloseCallBack() != null && view instanceof FormView) {
            Map<String, Object> data = new HashMap<>();
            data.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
            ((FormView) view).closedCallBack(jobFormInfo.getCloseCallBack(), data);
        }
    }

    /**
     * The user clicks the notice of the job dispatched last on the main page: the job's click class is created,
     * given the job, its task, the main page and the page that started the job (null once closed), and called.
     */
    public static ClickEventArgs clickNotice(IFormView mainView) {
        AbstractTaskClick click = Plugins.create(lastJob.getClickClassName());
        boolean closed = lastView instanceof FormView && ((FormView) lastView).isClosed();
        click.init(lastJob, lastTask, mainView, closed ? null : lastView);
        ClickEventArgs args = new ClickEventArgs();
        click.click(args);
        return args;
    }

    /** The task record of the job dispatched last. */
    public static TaskInfo getLastTask() {
        return lastTask;
    }
}
