/*
 * Replaces the material on selected entry rows of a sourcing bill. After binding, duplicate IP
 * addresses in entryentity2 are marked. On "materialreplace", unless the customerFormId variable
 * is set, the selected rows are checked: they must have no material unless ignoreMaterialValidate
 * is present, and they must share one unit. If they pass, the sou_replace_diglog dialog opens with
 * the bill's org id. When that dialog closes with a material, the stored bill is reloaded and each
 * selected row is converted to the material's base unit. "materialreplace" is then executed again
 * with SOU_MATERIAL_REPLACE_OP set, and a success/failure count is reported.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.sou.common.helper.IPRepeatHelper;

/**
 * 物料替换操作插件
 */
public class SouBillMaterialReplaceEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Rows are grouped by quotesupplier_id and ipaddress to find repeated IPs among quoting
        // suppliers.
        DynamicObjectCollection quoentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity2");
        EntryGrid quoentryGrid = this.getControl("entryentity2");
        //查找重复的IP地址，做红色标记处理
        IPRepeatHelper.updateIPCellStyle(quoentry, quoentryGrid, "quotesupplier_id", "ipaddress");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("materialreplace".equals(operateKey)) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            Map<String, String> variables = operate.getOption().getVariables();
            String customerFormId = variables.get("customerFormId");
            // A non-blank customerFormId skips every check and the dialog, so the operation ends
            // with no further action here.
            if (StringUtils.isBlank(customerFormId)) {
                EntryGrid grid = this.getControl(getMaterialEntry());
                int[] selectRows = grid.getSelectRows();
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择分录数据。", "SouBillMaterialReplaceEditPlugin_2", "scm-sou-formplugin", new Object[0]));
                    return;
                }
                // The bill is reloaded from storage, and the grid's selected indexes are used
                // directly as positions in the stored entry collection.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), this.getView().getEntityId());
                DynamicObjectCollection billentry = bill.getDynamicObjectCollection(getMaterialEntry());
                //是否忽略物料校验
                String ignoreMaterialValidate = variables.get("ignoreMaterialValidate");
                StringBuilder msg = new StringBuilder();
                long unitId = 0L, lineType = 0L;
                boolean diff = false;
                for (int selectRow : selectRows) {
                    DynamicObject row = billentry.get(selectRow);
                    Object material = row.get("material");
                    // The check is skipped whenever ignoreMaterialValidate is present at all,
                    // because only null is tested, not the value.
                    if (material != null && null == ignoreMaterialValidate) {
                        msg.append(MessageFormat.format(ResManager.loadKDString("物料明细{0}行，仅支持替换无物料编码的分录。", "SouBillMaterialReplaceEditPlugin_3", "scm-sou-formplugin", new Object[0]), selectRow + 1)).append(System.lineSeparator());
                    }
                    // unitId takes the first non-zero unit seen, and any later row with a
                    // different unit sets diff. For units 5, 5, 7 the third row sets diff. A
                    // leading row with unit 0 is not counted as a difference.
                    if (0L == unitId) {
                        unitId = row.getLong("unit_id");
                    }
                    if (lineType == 0L) {
                        lineType = row.getLong("linetype_id");
                    }
                    if (unitId != row.getLong("unit_id")) {
                        diff = true;
                    }
                }

                if (diff) {
                    msg.append(ResManager.loadKDString("所选分录计量单位不一致，不允许物料替换。", "SouBillMaterialReplaceEditPlugin_4", "scm-sou-formplugin", new Object[0])).append(System.lineSeparator());
                }

                // All row errors are shown in a single tip, and the dialog does not open while any
                // error exists.
                if (msg.length() > 0) {
                    this.getView().showTipNotification(msg.toString());
                    return;
                }

                //创建并打开物料替换界面
                String op = variables.get("SOU_MATERIAL_REPLACE_OP");
                // A non-blank SOU_MATERIAL_REPLACE_OP means the operation was started by
                // closedCallBack, so the dialog is not opened again.
                if (StringUtils.isBlank(op)) {
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("orgId", String.valueOf(this.getModel().getValue("org_id")));
                    OpenFormUtil.openDynamicPage(this.getView(), "sou_replace_diglog", ShowType.Modal, customParams, new CloseCallBack(this, "replaceMaterial"));
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        if ("replaceMaterial".equals(actionId)) {
            Object returnData = evt.getReturnData();
            // A non-Map return, such as closing the dialog without choosing, leaves the bill
            // untouched.
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map) returnData;
                Object materialId = returnDataMap.get("material");
                // The bill is reloaded rather than taken from the form model, so the changes are
                // made on a separate stored copy that is saved below.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), this.getView().getEntityId());
                DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
                DynamicObjectCollection billentry = bill.getDynamicObjectCollection(getMaterialEntry());
                int failNum = 0;
                StringBuilder errorMessage = new StringBuilder();
                EntryGrid grid = this.getControl(getMaterialEntry());
                //基本计量单位
                DynamicObject baseunit = material.getDynamicObject("baseunit");
                // mainmaterial is written only when this entry type defines that property, so the
                // same code works for entries without it.
                IDataEntityProperty iDataEntityProperty = billentry.getDynamicObjectType().getProperties().get("mainmaterial");
                // The selection is read when the dialog closes, so it is the grid's selection at
                // that moment that gets replaced.
                int[] selectRows = grid.getSelectRows();
                for (int selectRow : selectRows) {
                    DynamicObject entryDy = billentry.get(selectRow);
                    // 获取计量单位和基本计量单位
                    BigDecimal qty = entryDy.getBigDecimal("qty");
                    DynamicObject unit = entryDy.getDynamicObject("unit");
                    BigDecimal desQtyConv;

                    if (baseunit != null) {
                        desQtyConv = CommonUtil.getDesQtyConv(material, unit, qty, baseunit);
                        // A zero conversion for a non-zero quantity means no unit conversion
                        // exists, so the row fails. A zero quantity converting to zero is
                        // accepted.
                        if (desQtyConv.compareTo(BigDecimal.ZERO) == 0 && qty.compareTo(BigDecimal.ZERO) != 0) {
                            errorMessage.append(
                                    MessageFormat.format(ResManager.loadKDString("第{0}行的计量单位与物料“{1}”的基本计量单位不存在换算关系。", "SouBillMaterialReplaceEditPlugin_0", "scm-sou-formplugin",
                                    new Object[0]), selectRow + 1, material.getString("name"))).append(System.lineSeparator());
                            failNum++;
                        } else {
                            entryDy.set("basicunit", baseunit);
                            entryDy.set("basicqty", desQtyConv);
                            entryDy.set("material", material);
                            if (iDataEntityProperty != null) {
                                entryDy.set("mainmaterial", material);
                            }
                            entryDy.set("materialnametext", material.getString("name"));
                        }
                    }
                }
                // The save-like operation runs only when at least one row did not fail. isStrict
                // is false, and the OP flag stops afterDoOperation from opening the dialog again.
                if (selectRows.length > failNum) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isStrict", "false");
                    option.setVariableValue("SOU_MATERIAL_REPLACE_OP", "1");
                    String entityId = this.getView().getEntityId();
                    OperationResult result = OperationServiceHelper.executeOperate("materialreplace", entityId, new DynamicObject[]{bill}, option);
                    if (result.isSuccess()) {
                        this.getView().invokeOperation("refresh");
                    } else {
                        this.getView().showTipNotification(result.getMessage());
                        // On failure, only the operation message is shown and the count summary
                        // below is skipped.
                        return;
                    }
                }

                // For 3 selected rows with 1 failure, this reads 2 succeeded and 1 failed,
                // followed by the per-row errors. When no row succeeded, it becomes a tip instead
                // of a success notice.
                StringBuilder msg = new StringBuilder();
                msg.append(String.format(ResManager.loadKDString("物料替换成功%1$s条、失败%2$s条。", "SouBillMaterialReplaceEditPlugin_1", "scm-sou-formplugin", new Object[0]),
                        selectRows.length - failNum, failNum));
                msg.append(System.lineSeparator()).append(errorMessage);
                if (selectRows.length - failNum > 0) {
                    this.getView().showSuccessNotification(msg.toString());
                } else {
                    this.getView().showTipNotification(msg.toString());
                }


            }
        }
    }

    /**
     * Both the validation in afterDoOperation and the update in closedCallBack read this entry
     * key, so overriding it changes both together.
     */
    protected String getMaterialEntry() {
        return "entryentity";
    }
}
