// Stand-in for the host platform's operation service: save, submit, audit, unaudit and delete act on the
// store (with the entity's write-back rules); every operation is recorded (key, entity, ids,
// bills, option) for a run to read.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.WriteBack;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get().find(entity, pk);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return run(opKey, entity, objs.toArray(new DynamicObject[0]), pks, option);
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = objs[i].getPkValue();
        }
        return run(opKey, entity, objs, pks, option);
    }

    private static OperationResult run(String opKey, String entity, DynamicObject[] objs, Object[] pks,
            OperateOption option) {
        Map<String, Object> record = new HashMap<>();
        record.put("key", opKey);
        record.put("entity", entity);
        record.put("ids", pks);
        record.put("bills", objs);
        record.put("option", option == null ? new HashMap<>() : option.getVariables());
        Store.get().operations.add(record);
        String status = "submit".equals(opKey) ? "B" : "audit".equals(opKey) ? "C" : "unaudit".equals(opKey) ? "A" : null;
        OperationResult result = new OperationResult();
        // Every object is counted as a success and saved without running any validator or
        // operation plug-in, unlike the platform's operation service, which runs the operation's
        // validators and leaves the objects that fail out of the success ids.
        for (DynamicObject obj : objs) {
            if ("delete".equals(opKey)) {
                Store.get().delete(entity, obj.getPkValue());
            } else if (status != null || "save".equals(opKey) || "savebackend".equals(opKey)) {
                if (status != null) {
                    obj.set("billstatus", status);
                }
                Store.get().save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        if (status != null || "save".equals(opKey) || "savebackend".equals(opKey)) {
            WriteBack.run("savebackend".equals(opKey) ? "save" : opKey, entity, objs);
        }
        return result;
    }
}
