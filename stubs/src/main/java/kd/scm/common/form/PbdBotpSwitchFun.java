// TEMP
package kd.scm.common.form;

public class PbdBotpSwitchFun {

    public String getTargetEntityNumber() {
        return "pm_purorderbill";
    }
}
