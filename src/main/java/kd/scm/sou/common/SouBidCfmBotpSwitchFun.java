/*
 * Makes the bid award bill's own number the field that the inherited push switch rule compares, so
 * entries pushed together are checked against one source bill.
 */
package kd.scm.sou.common;

import kd.scm.common.form.PbdBotpSwitchFun;

/**
 * 竞价定标单下推的切换规则：一起下推的分录须来自同一张竞价单
 */
public class SouBidCfmBotpSwitchFun extends PbdBotpSwitchFun {

    /** 竞价定标单与竞价单一一对应，来源即单据本身（单据编号） */
    @Override
    public String getSourceField() {
        return "billno";
    }
}
