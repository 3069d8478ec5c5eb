// Stand-in for the maker's SDK extension point of the bid hall by entry ("SCM_COMMON_BID_ENTRYHALL").
package kd.sdk.scm.common.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public interface IBidHallByEntryPlugin {
    /** Called after the hall's rows are built for the bill, with the calling app ("sou"). */
    void bidHallByEntry(IFormView view, DynamicObject bizBill, String source);
}
