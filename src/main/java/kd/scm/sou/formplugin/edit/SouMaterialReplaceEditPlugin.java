/*
 * Backs a material-replacement form that is opened by another view. The material selector is
 * scoped to the organization passed in as the orgId custom parameter, and picking a material
 * copies its name into materialname. Submit first passes a permission check and is cancelled with
 * an error notice if the check fails. After a submit, the opener's custom-parameter map, with the
 * chosen material id added, is returned to the parent view.
 */
package kd.scm.sou.formplugin.edit;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 物料替换
 *
 */
public class SouMaterialReplaceEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit material = this.getControl("material");
        // Registers this plugin's own beforeF7Select, so the organization scope is applied
        // whenever the material list opens.
        material.addBeforeF7SelectListener(this::beforeF7Select);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if ("material".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // orgId must be present in the custom parameters as a decimal string; a missing or
            // non-numeric value makes parseLong throw NumberFormatException.
            long orgId = Long.parseLong((String) customParams.get("orgId"));
            showParameter.setUseOrgId(orgId);
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if (StringUtils.equals("material", name)) {
            ChangeData[] changeSet = e.getChangeSet();
            for (ChangeData changeData : changeSet) {
                Object newValue = changeData.getNewValue();
                // A cleared selection or any non-object value empties materialname instead of
                // leaving the previous name, and a material whose name is null also yields null.
                if (newValue instanceof DynamicObject) {
                    this.getModel().setValue("materialname", ((DynamicObject) newValue).getLocaleString("name") != null ? ((DynamicObject) newValue).getLocaleString("name").toString() : null);
                } else {
                    this.getModel().setValue("materialname", null);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operate = ((AbstractOperate) args.getSource()).getOperateKey();
        if (StringUtils.equals(operate, "submit")) {
            boolean hasPermission = checkHasPermission();
            if (hasPermission == false) {
                showWithoutPermMessage();
                args.setCancel(true);
            }
        }
    }

    protected void showWithoutPermMessage() {
        // The message is loaded through ResManager by resource key, so its text can be localized.
        this.getView().showErrorNotification(ResManager.loadKDString("无“物料替换”权限，请联系管理员。", "SouMaterialReplaceEditPlugin_0", "scm-sou-formplugin", new Object[0]));
    }

    protected boolean checkHasPermission() {
        // Grants permission unconditionally here, so submit is cancelled only if a subclass
        // overrides this method.
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equals("submit", operateKey)) {
            // The map that carried orgId in is reused, so the parent receives orgId together with
            // the selected material's id under material.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("material", this.getModel().getDataEntity(true).getLong("material_id"));
            this.getView().returnDataToParent(customParams);
        }
    }

}
