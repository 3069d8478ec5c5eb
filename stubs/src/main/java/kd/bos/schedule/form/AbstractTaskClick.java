// Stand-in for the host platform's click handler base of a job notice: the job, its task and its views.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private TaskInfo taskInfo;
    private IFormView mainView;
    private IFormView parentView;
    private String progressPageId;

    /** Set by the host when the notice is clicked. */
    public void init(JobFormInfo jobFormInfo, TaskInfo taskInfo, IFormView mainView, IFormView parentView) {
        this.jobFormInfo = jobFormInfo;
        this.taskInfo = taskInfo;
        this.mainView = mainView;
        this.parentView = parentView;
    }

    public abstract void click(ClickEventArgs args);

    public void itemClick(ItemClickEventArgs args) {
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public TaskInfo queryTask() {
        return taskInfo;
    }

    public String getTaskId() {
        return taskInfo.getId();
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public boolean isExistProgressForm() {
        return progressPageId != null;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
