// Stand-in for the host platform's operation that only fires the form's operation events.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey, String operateName, OperateOption option) {
        super(operateKey, operateName, option);
    }
}
