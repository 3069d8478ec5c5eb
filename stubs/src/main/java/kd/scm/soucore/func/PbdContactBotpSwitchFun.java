// Stand-in for the maker's push switch of a compare bill to a purchase contract instead of an order.
package kd.scm.soucore.func;

import kd.scm.common.form.PbdBotpSwitchFun;

public class PbdContactBotpSwitchFun extends PbdBotpSwitchFun {

    /** The push goes to the purchase contract (the base's target is the purchase order). */
    public String getTargetEntityNumber() {
        return "conm_purcontract";
    }

    @Override
    public String getTargetEntity(String operateKey) {
        return getTargetEntityNumber();
    }
}
