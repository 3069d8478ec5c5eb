// Stand-in for the maker's notice template context: the template (pds_noticetpl) and the bill to fill it from.
package kd.scm.pds.common.noticetpl;

import kd.bos.dataentity.entity.DynamicObject;

public class PdsNoticeTplContext {
    private DynamicObject noticeTpl;
    private DynamicObject billObj;

    public DynamicObject getNoticeTpl() {
        return noticeTpl;
    }

    public PdsNoticeTplContext setNoticeTpl(DynamicObject noticeTpl) {
        this.noticeTpl = noticeTpl;
        return this;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public PdsNoticeTplContext setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
        return this;
    }
}
