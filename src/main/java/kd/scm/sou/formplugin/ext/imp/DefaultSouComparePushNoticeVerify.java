/*
 * Checks that an inquiry with the given bill number is in business status "C" before a result
 * notice is pushed. It returns an empty string when such an inquiry is found, and otherwise a
 * localized message that names the comparison bill type.
 */
package kd.scm.sou.formplugin.ext.imp;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.scm.sou.extpoint.ISouComparePushNoticeVerify;

public class DefaultSouComparePushNoticeVerify implements ISouComparePushNoticeVerify {
    @Override
    public String validatePushNotice(String billno) {
        String selectFields = "id,billno,bizstatus";
        // A new, empty sou_compare object is built only to read its entity display name in the
        // current locale for the message.
        DynamicObject compare = BusinessDataServiceHelper.newDynamicObject("sou_compare");
        String billName = compare.getDynamicObjectType().getDisplayName().getLocaleValue();
        QFilter filter1 = new QFilter("billno", "=", billno);
        QFilter filter2 = new QFilter("bizstatus", "=", "C");
        // Both filters must hold, and at most one row is fetched because only its existence is
        // tested.
        DynamicObjectCollection objs = QueryServiceHelper.query("sou_inquiry", selectFields, new QFilter[]{filter1, filter2}, "id desc", 1);
        if (objs != null && objs.size() > 0) {
            return "";
        } else {
            return MessageFormat.format(ResManager.loadKDString("{0}关联的询价单项目状态不是已定标，不能发布结果公告。", "SouCompareBillEdit_7",
                    "scm-sou-formplugin", new Object[0]), billName);
        }

    }
}
