/*
 * Fills the supplier phone and email fields from a chosen supplier contact object.
 */
package kd.scm.sou.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 供应商联系人变化
 */
public class SouContactChangeUtil {

    /**
     * 带出所选供应商联系人（supcontacter）的电话和邮箱
     */
    public static void ContactChange(IDataModel model, DynamicObject contact) {
        // contact must not be null; its phone and email replace whatever the fields held.
        model.setValue("supphone", contact.getString("phone"));
        model.setValue("supemail", contact.getString("email"));
    }
}
