// Stand-in for the host platform's realtime job form: the task runs at once in this JVM, and its task record
// reaches the close callback as {"taskinfo": json}.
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

public class JobForm {
    private static TaskInfo lastTask;

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        AbstractTask task = Plugins.create(jobFormInfo.getJobInfo().getTaskClassname());
        task.execute(RequestContext.get(), jobFormInfo.getJobInfo().getParams());
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(jobFormInfo.getJobInfo().getId());
        taskInfo.setTaskEnd(true);
        taskInfo.setData(task.getCustomData() == null ? null : SerializationUtils.toJsonString(task.getCustomData()));
        lastTask = taskInfo;
        if (jobFormInfo.getCloseCallBack() != null && view instanceof FormView) {
            Map<String, Object> data = new HashMap<>();
            data.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
            ((FormView) view).closedCallBack(jobFormInfo.getCloseCallBack(), data);
        }
    }

    /** The task record of the job dispatched last. */
    public static TaskInfo getLastTask() {
        return lastTask;
    }
}
