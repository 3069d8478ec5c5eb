/*
 * Handles clicks on the background upgrade task's notification. A finished task is cleared and
 * reported with a message; if the page that started the task is gone, a message says the progress
 * view can't be reopened. Otherwise the built-in progress form opens as a modal over that page,
 * carrying the serialized job info and task id.
 */
package kd.scm.sou.formplugin.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

/**
 * 询价追溯字段数据升级任务点击处理
 *
 */
public class SouInquiryTraceUpgradeTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo task = queryTask();
        IFormView view = getParentView();
        // The end check comes first, so a finished task is cleared even when its parent page is
        // still open.
        if (task.isTaskEnd()) {
            e.setClearTask(true);
            getMainView().showMessage(ResManager.loadKDString("询价追溯字段数据升级任务已结束。", "SouInquiryTraceUpgradeTaskClick_1", "scm-sou-formplugin"));
        } else if (view == null) {
            getMainView().showMessage(ResManager.loadKDString("启动任务的页面已关闭，无法再打开进度界面。", "SouInquiryTraceUpgradeTaskClick_2", "scm-sou-formplugin"));
        } else {
            showProgressForm(view);
        }
    }

    public void itemClick(ItemClickEventArgs e) {}

    public boolean release() {
        return true;
    }

    private void showProgressForm(IFormView view) {
        // Prevents a second progress dialog from opening on repeated clicks.
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        // 任务进度表单：内置任务进度页面
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        // 任务进度表单定时任务信息
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        // 任务页面任务id
        showParameter.getCustomParams().put("sch_taskid", getTaskId());
        // 关闭回调
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // 将父页面的指令发送给主页面
        getMainView().sendFormAction(view);
        // Recording the page id lets later clicks detect the open dialog through
        // isExistProgressForm.
        setProgressPageId(showParameter.getPageId());
    }

}
