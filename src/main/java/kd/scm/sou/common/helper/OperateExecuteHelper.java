/*
 * Runs the savebackend operation on the given bills in the background, with the ishasright option
 * set.
 */
package kd.scm.sou.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 后台执行操作
 */
public class OperateExecuteHelper {

    /**
     * 后台执行保存，不校验权限
     */
    public static OperationResult triggerSaveBackendIgnoreRights(String entityId, DynamicObject[] bills) {
        OperateOption option = OperateOption.create();
        // Variable values are strings, so the flag is passed as "true".
        option.setVariableValue("ishasright", String.valueOf(true));
        return OperationServiceHelper.executeOperate("savebackend", entityId, bills, option);
    }
}
