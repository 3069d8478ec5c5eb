/*
 * Starts a background real-time job from a form button and shows the job's result once its
 * progress form closes. The "upgradecontactjob" operation triggers dispatch. dispatch builds a
 * JobInfo that names the task class, runs the job as the current user, and hands it to JobForm
 * with the close-callback id "taskcloseback". closedCallBack reacts only to that id: taskCallBack
 * deserializes the TaskInfo from the returned map and, if the task has ended, shows the task's
 * data text as a message.
 */
package kd.scm.sou.formplugin.edit;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * @Description 关联采购合同数量升级调度入口页面
*/
public class SouContactUpgradeJobFormPlugin extends AbstractFormPlugin {
    /**
     * The key is compared case-insensitively against the operation key, so a differently cased key
     * configured on the form still triggers the job.
     */
    private static final String KEY_JOBDISPATCH = "upgradecontactjob";
    /**
     * 页面操作
     *
     * @param evt
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();

        if (StringUtils.equalsIgnoreCase(KEY_JOBDISPATCH, operateKey)) {
            dispatch();
        }
    }
    /**
     * 窗体关闭回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The id must equal the one given to CloseCallBack in dispatch; callbacks from other child
        // forms are ignored.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    private void dispatch() {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("sou");
        jobInfo.setJobType(JobType.REALTIME);
        // The job runs under the identity of the user who clicked, not a system account.
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(ResManager.loadKDString("关联采购合同数量升级", "SouContactUpgradeJobFormPlugin_1",
                "scm-sou-formplugin", new Object[0]));
        // A fresh random id is used for every dispatch, so each click creates a separate job
        // rather than reusing one.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.scm.sou.formplugin.task.SouContactUpgradeTask");

        Map<String, Object> params = new HashMap<>();
        // The task class receives this map as its parameters; "time" is the only entry set.
        params.put("time", 40);
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);

        jobFormInfo.setCaption(ResManager.loadKDString("关联采购合同数量升级", "SouContactUpgradeJobFormPlugin_1",
                "scm-sou-formplugin", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);

        // The user may send the progress form to the background and stop the job, and the close
        // callback still fires.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);

        jobFormInfo.setClickClassName("kd.scm.sou.formplugin.task.SouContactUpgradeTaskClick");
        JobForm.dispatch(jobFormInfo, getView());
    }

    @SuppressWarnings("unchecked")
    private void taskCallBack(Object returnData) {

        // No return data, or data that is not a map, ends the callback without showing anything.
        if (returnData == null)
            return;

        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                // The value is cast straight to String, so a non-string "taskinfo" entry would
                // throw ClassCastException.
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo =
                            SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    // Only a finished task produces a message; a callback for a task that is still
                    // running shows nothing.
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        getView().showMessage(data);
                    }
                }
            }
        }

    }


}
