/*
 * Click handler for the upgrade task's entry in the scheduler UI. When the task has ended, it
 * clears the task and tells the user where results can be opened. While the task runs, it opens
 * the modal sch_taskprogress form on the page that started the task, unless that page is closed or
 * a progress form already exists. The progress form gets the job caption, app id, job info as
 * JSON, the task id and the job's close callback.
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

public class SouContactUpgradeTaskClick extends AbstractTaskClick {

	/**
	 * Returns true and does nothing else.
	 */
	public boolean release() {
		return true;
	}

	@Override
	public void click(ClickEventArgs args) {
		TaskInfo taskInfo = this.queryTask();
		IFormView parentView = this.getParentView();
		if (taskInfo.isTaskEnd()) {
			args.setClearTask(true);
			getMainView().showMessage(ResManager.loadKDString("任务已经结束，可以在此处打开结果查看界面。",
					"SouContactUpgradeTaskClick_1", "scm-sou-formplugin"));
		} else {
			if (parentView == null) {
				getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。",
						"SouContactUpgradeTaskClick_2", "scm-sou-formplugin"));
			} else {
				showProgressForm(parentView);
			}
		}
	}

	/**
	 * Item clicks are ignored.
	 */
	public void itemClick(ItemClickEventArgs args) {
	}

	private void showProgressForm(IFormView view) {
		if (isExistProgressForm()) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("sch_taskprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The caption is copied only when it is not blank, so the form keeps its own title
		// otherwise.
		if (!StringUtils.isBlank(getJobFormInfo().getCaption())) {
			showParameter.setCaption(getJobFormInfo().getCaption());
		}
		showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
		final String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
		showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
		showParameter.getCustomParams().put("sch_taskid", getTaskId());
		showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
		view.showForm(showParameter);
		// The form action is sent through the main view, and the new page id is then stored as the
		// progress page id.
		getMainView().sendFormAction(view);
		setProgressPageId(showParameter.getPageId());
	}

}
