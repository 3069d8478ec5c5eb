/*
 * Shared base plugin for sourcing bills. It chooses a default purchasing org for new bills and
 * switches to the status tab named by getStatusTabVal after binding, audit and unaudit. After an
 * entry row is deleted on sou_inquiry, it recalculates the summed quantity. On property changes it
 * focuses the changed materialentry row and forwards each change to the ICal calculator. For
 * person, material, qty and unit changes it runs follow-up handling, which for the last three
 * recomputes the base-unit quantity through processBaseQty. The calculator is a static field, so
 * setCal changes it for every instance and subclass.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.PersonChangeUtil;
import kd.scm.common.util.cal.CalImpl;
import kd.scm.common.util.cal.ICal;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SouCoreBillEditPlugin extends AbstractBillPlugIn {
    /**
     * Static, so it is shared by every open bill using this plugin or its subclasses, and setCal
     * replaces it globally.
     */
    private static ICal cal = new CalImpl();

    @Override
    public void afterCreateNewData(EventObject eventobject) {
        IDataModel model = this.getModel();

        String entityId = this.getView().getEntityId();
        List<Long> permissionOrgs = OrgUtil.getAllPurPermssionOrgs(entityId);
        Long currOrg = RequestContext.get().getOrgId();
        // The current org is used if the user may purchase for it; otherwise the first permitted
        // org is used; with none, org is set to 0. For example, permitted orgs [5, 9] with current
        // org 7 gives org 5.
        if (permissionOrgs.contains(currOrg)) {
            model.setValue("org", currOrg);
        } else {
            if (permissionOrgs.size() > 0) {
                model.setValue("org", permissionOrgs.get(0));
            } else {
                model.setValue("org", 0);
            }
        }
    }

    /**
     * Overridden without calling super, so item clicks get no handling at this level.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillFormUtil.activeTab(this.getView(), "status_tabap", getStatusTabVal() + "tab");
        // Resetting the changed flag after binding keeps this initial setup from making the bill
        // count as modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * The base value "" makes the tab key plain "tab"; subclasses return a status prefix to select
     * a tab such as that status plus "tab".
     */
    protected String getStatusTabVal() {
        return "";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "audit":
                BillFormUtil.activeTab(this.getView(), "status_tabap", getStatusTabVal() + "tab");
                break;
            case "unaudit":
                BillFormUtil.activeTab(this.getView(), "status_tabap", getStatusTabVal() + "tab");
                break;
            case "deleteentry":
                // Only inquiry bills recalculate summed entry quantities after a row deletion;
                // other bill types skip it.
                if ("sou_inquiry".equals(this.getView().getEntityId())) {
                    cal.calSumQty(this.getModel(), "materialentry");
                }
                break;
            default:
                break;
        }

    }

    /**
     * Empty hook with no caller in this class; subclasses may override it.
     */
    public void initEntryDefaultData(DynamicObject entry) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        for (ChangeData changeData : e.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();
            int currentRowIndex = model.getEntryCurrentRowIndex("materialentry");
            // When a materialentry field changes on a row other than the focused one, that row is
            // selected and the changed cell focused, so the user sees where the change landed.
            // Header changes are skipped because their change entity is not materialentry.
            if (rowIndex >= 0 && (currentRowIndex != rowIndex && "materialentry".equals(changeData.getDataEntity()
                    .getDataEntityType().getName()))) {
                EntryGrid grid = this.getControl("materialentry");
                grid.selectRows(rowIndex);
                grid.focusCell(rowIndex, propertyName);
            }
            Object modelValue = null;
            // Called once for each change in the set, and for every property including header
            // fields; ICal decides what to recalculate.
            this.cal.proChanged(model, "materialentry", propertyName);
            switch (propertyName) {
                case "person":
                    modelValue = model.getValue(propertyName, rowIndex);
                    PersonChangeUtil.personChange(model, (DynamicObject) modelValue);
                    break;
                case "material":
                    modelValue = model.getValue(propertyName, rowIndex);
                    // Nothing happens when the material is cleared or is not a DynamicObject. Qty
                    // and unit are read after materialChanged, so the base quantity uses the
                    // values as they stand once the material has been applied.
                    if (modelValue instanceof DynamicObject) {
                        MaterialUtil.materialChanged(model, propertyName, (DynamicObject) modelValue, "materialentry",
                                rowIndex);
                        BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
                        DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
                        // An empty unit falls back to id 0 for the conversion.
                        Long unitId = 0L;
                        if (unit != null) {
                            unitId = unit.getLong("id");
                        }
                        DynamicObject dataEntity = this.getModel().getDataEntity(true);
                        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("materialentry");
                        DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
                        // Bills whose entry lacks qty or unit fields skip the base-quantity
                        // conversion entirely.
                        if (properties.containsKey("qty") && properties.containsKey("unit")) {
                            this.processBaseQty(unitId, qty, rowIndex);
                        }
                    }
                    break;
                case "qty":
                    modelValue = changeData.getNewValue();
                    // A cleared quantity is converted as zero, so basicqty becomes the conversion
                    // of zero instead of staying stale.
                    if (modelValue == null) {
                        modelValue = BigDecimal.ZERO;
                    }
                    // The unit comes from the row's unit_id value and is cast to Long.
                    Long unitId = (Long) model.getValue("unit_id", rowIndex);
                    this.processBaseQty(unitId, (BigDecimal) modelValue, rowIndex);
                    break;
                case "unit":
                    // A cleared unit triggers no conversion, and basicqty keeps its previous
                    // value.
                    if (changeData.getNewValue() != null) {
                        BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
                        DynamicObject dataEntity = this.getModel().getDataEntity(true);
                        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("materialentry");
                        DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
                        if (properties.containsKey("basicunit") && properties.containsKey("material")) {
                            Object material = model.getValue("material", rowIndex);
                            // Without a material the new unit also becomes the base unit; once a
                            // material is set, basicunit is left unchanged here.
                            if (material == null) {
                                model.setValue("basicunit", ((DynamicObject) changeData.getNewValue()).getLong("id"));
                            }
                        }
                        this.processBaseQty(((DynamicObject) changeData.getNewValue()).getLong("id"), qty, rowIndex);
                    }
                    break;
                case "":
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing unless the entry has both basicunit and basicqty. It converts qty from
     * srcUnitId to the row's base unit for its material through getDesmuCount and writes the
     * result to basicqty on the same row.
     */
    private void processBaseQty(Long srcUnitId, BigDecimal qty, int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("materialentry");
        DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
        if (properties.containsKey("basicunit") && properties.containsKey("basicqty")) {
            Long materialId = (Long) model.getValue("material_id", rowIndex);
            Long baseId = (Long) model.getValue("basicunit_id", rowIndex);
            BigDecimal desmuCount = BaseDataServiceHelper.getDesmuCount(materialId, srcUnitId, qty, baseId);
            this.getModel().setValue("basicqty", desmuCount, rowIndex);
        }
    }

    protected ICal getCal() {
        return cal;
    }

    /**
     * Assigns the static field, so the new calculator also applies to every other instance, not
     * just this one.
     */
    protected void setCal(ICal cal) {
        SouCoreBillEditPlugin.cal = cal;
    }
}
