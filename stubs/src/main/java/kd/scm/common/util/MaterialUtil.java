// Stand-in for the maker's material change: the row's units and name follow the material (for "unit", units only).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class MaterialUtil {

    public static void materialChanged(IDataModel model, String propertyName, DynamicObject material, String entryKey,
            int rowIndex) {
        Object baseUnit = material.get("baseunit");
        Object purchaseUnit = material.get("purchaseunit");
        model.setValue("unit", purchaseUnit != null ? purchaseUnit : baseUnit, rowIndex);
        model.setValue("basicunit", baseUnit, rowIndex);
        if (!"unit".equals(propertyName)) {
            model.setValue("materialnametext", material.getString("name"), rowIndex);
        }
    }
}
