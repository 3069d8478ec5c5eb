// Stand-in for the host platform's operation of a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String operateName, OperateOption option) {
        super(operateKey, operateName, option);
    }
}
