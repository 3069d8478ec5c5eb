/*
 * Limits the unit lookup on an inquiry entry row to units tied to that row's material.
 * registerListener attaches the plugin to the unit control so beforeF7Select runs. That method
 * collects the material's base unit, both ends of every unit conversion involving it, and the
 * material's multi-measure units. It then restricts the single-select list to those ids; with no
 * material on the row no filter is added.
 */
package kd.scm.sou.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 询价单对计量单位F7的特殊处理
 * 
 */
public class SouInquiryUnitPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit unit = getControl("unit");
        // Forms without a unit control get no listener, and the lookup there is never filtered.
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        switch (name) {
            case "unit":
                int row = beforeF7SelectEvent.getRow();
                showParameter.setMultiSelect(false);
                DynamicObject material = (DynamicObject)getModel().getValue("material", row);
                // Without a material there is nothing to relate units to, so the list opens
                // unfiltered.
                if(material == null){
                    return;
                }
                List<Object> ids = new ArrayList<>();
                ids.add(material.getLong("baseunit_id"));
                // Matches conversions where the base unit is either source or target; both ends
                // are added, so the base unit may repeat in ids, which an in filter ignores.
                QFilter qFilter = new QFilter("srcmuid", "in", ids);
                qFilter.or("desmuid", "in", ids);
                QFilter[] unitFilters = new QFilter[] {qFilter};
                Map<Object, DynamicObject> result =
                    BusinessDataServiceHelper.loadFromCache("bd_measureunitconv", "srcmuid,desmuid,"
                        + "numerator, denominator, converttype", unitFilters);
                // 加入与基本单位有换算关系的单位
                result.forEach((key, info) -> {
                    ids.add(info.getLong("srcmuid_id"));
                    ids.add(info.getLong("desmuid_id"));
                });
        
                QFilter[] filters = {new QFilter("materialid", "=", material.getPkValue())};
                String selectFields = "id,measureunitid.id";
                Map<Object, DynamicObject> multimeasureunits =
                    BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit", selectFields, filters);
                //查询多计量单位
                multimeasureunits.forEach((key,info) -> {
                    ids.add(info.getLong("measureunitid.id"));
                });
                // The id filter is added to the list's existing filters rather than replacing
                // them.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                break;
            default:
                break;
        }
    }

}
