/*
 * Drives the edit page of a bid award bill: it hides an empty remark, opens a price comparison
 * page, and replaces the material on selected quote entry rows. After a successful "comparedetail"
 * operation it opens a modal comparison page for the bill's source bill. After a successful
 * "materialreplace" operation it checks the selected rows and opens a dialog to pick a material.
 * The dialog's "replaceMaterial" close callback writes the chosen material onto a freshly loaded
 * copy of the bill. It then runs "materialreplace" again with the SOU_MATERIAL_REPLACE_OP variable
 * set to "1", the same variable that doMaterialReplace checks before opening the dialog.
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

/**
 * 中标信息-edit
 */
public class SouBidAwardEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String remark = this.getModel().getDataEntity().getString("remark");
        // The remark field is shown only when it holds non-whitespace text, so a null or blank
        // remark hides it.
        this.getView().setVisible(!StringUtils.isBlank(remark), "remark");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A failed operation triggers neither follow-up, and the two operation keys are checked
        // independently.
        if (operationResult.isSuccess()) {
            if (operateKey.equals("comparedetail")) {
                openCompareDetail();
            }
            if (operateKey.equals("materialreplace")) {
                doMaterialReplace(afterDoOperationEventArgs);
            }
        }
    }

    /**
     * 处理物料替换
     */
    private void doMaterialReplace(AfterDoOperationEventArgs args) {
        // The cast assumes the event source is an AbstractOperate; its option variables carry the
        // flags read below.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        Map<String, String> variables = operate.getOption().getVariables();
        String customerFormId = variables.get("customerFormId");
        // When a customerFormId variable is present, nothing further happens here.
        if (StringUtils.isBlank(customerFormId)) {
            EntryGrid grid = this.getControl("quoentry");
            int[] selectRows = grid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择分录数据。", "SouBillMaterialReplaceEditPlugin_2", "scm-sou-formplugin"));
                return;
            }
            // The bill is reloaded from storage rather than taken from the page model, and the
            // selected grid indexes are used directly as indexes into this stored entry
            // collection.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), this.getView().getEntityId());
            DynamicObjectCollection billentry = bill.getDynamicObjectCollection("quoentry");
            String ignoreMaterialValidate = variables.get("ignoreMaterialValidate");
            StringBuilder msg = new StringBuilder();
            long unitId = 0L;
            long lineType = 0L;
            boolean diff = false;
            // A row that already has a material is reported unless ignoreMaterialValidate is
            // present with any value. Units are compared against the first non-zero unit id seen:
            // for units 5, 5, 7, diff becomes true, while a zero unit that comes before the first
            // non-zero one is not flagged.
            for (int selectRow : selectRows) {
                DynamicObject row = billentry.get(selectRow);
                Object material = row.get("material");
                if (material != null) {
                    if (ignoreMaterialValidate == null) {
                        msg.append(MessageFormat.format(ResManager.loadKDString("物料明细{0}行，仅支持替换无物料编码的分录。", "SouBillMaterialReplaceEditPlugin_3", "scm-sou-formplugin"), selectRow + 1)).append(System.lineSeparator());
                    }
                }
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
                msg.append(ResManager.loadKDString("所选分录计量单位不一致，不允许物料替换。", "SouBillMaterialReplaceEditPlugin_4", "scm-sou-formplugin")).append(System.lineSeparator());
            }
            // All collected problems are shown together, and the dialog is not opened if there is
            // any problem.
            if (msg.length() > 0) {
                this.getView().showTipNotification(msg.toString());
                return;
            }
            String op = variables.get("SOU_MATERIAL_REPLACE_OP");

            // The dialog opens only while the flag is blank; the close callback reruns the
            // operation with the flag set to "1".
            if (StringUtils.isBlank(op)) {
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("orgId", String.valueOf(this.getModel().getValue("org_id")));
                // The action id "replaceMaterial" is what closedCallBack matches to handle the
                // dialog's result.
                OpenFormUtil.openDynamicPage(this.getView(), "sou_replace_diglog", ShowType.Modal, customParams, new CloseCallBack(this, "replaceMaterial"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("replaceMaterial".equals(actionId)) {
            Object returnData = evt.getReturnData();
            // A return value that is not a map, including null, leaves the bill untouched.
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                Object materialId = returnDataMap.get("material");
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), this.getView().getEntityId());
                DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
                DynamicObjectCollection billentry = bill.getDynamicObjectCollection("quoentry");
                int failNum = 0;
                StringBuilder errorMessage = new StringBuilder();
                EntryGrid grid = this.getControl("quoentry");
                DynamicObject baseunit = material.getDynamicObject("baseunit");
                int[] selectRows = grid.getSelectRows();
                // The rows come from the grid selection at the time the dialog closes.
                for (int selectRow : selectRows) {
                    DynamicObject entryDy = billentry.get(selectRow);
                    BigDecimal qty = entryDy.getBigDecimal("qty");
                    DynamicObject unit = entryDy.getDynamicObject("unit");
                    // When the material has no base unit, the row is left unchanged but not
                    // counted as failed, so it still counts toward the success total.
                    if (baseunit != null) {
                        BigDecimal desQtyConv = CommonUtil.getDesQtyConv(material, unit, qty, baseunit);
                        // A zero converted quantity is a failure only when the row quantity is
                        // non-zero. For example, qty 0 giving 0 is accepted, but qty 10 giving 0
                        // means there is no conversion to the base unit.
                        if (desQtyConv.compareTo(BigDecimal.ZERO) == 0 && (qty.compareTo(BigDecimal.ZERO) != 0)) {
                            errorMessage.append(MessageFormat.format(ResManager.loadKDString("第{0}行的计量单位与物料“{1}”的基本计量单位不存在换算关系。", "SouBillMaterialReplaceEditPlugin_0", "scm-sou-formplugin"), selectRow + 1, material.getString("name")))
                                    .append(System.lineSeparator());
                            ++failNum;
                        } else {
                            entryDy.set("basicunit", baseunit);
                            entryDy.set("basicqty", desQtyConv);
                            entryDy.set("material", material);
                            entryDy.set("materialnametext", material.getString("name"));
                        }

                    }
                }
                // The bill is saved only if at least one row was not counted as failed; isStrict
                // is passed as "false" along with the replace flag.
                if (selectRows.length > failNum) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isStrict", "false");
                    option.setVariableValue("SOU_MATERIAL_REPLACE_OP", "1");
                    String entityId = this.getView().getEntityId();
                    OperationResult result = OperationServiceHelper.executeOperate("materialreplace", entityId, new DynamicObject[]{bill}, option);
                    if (result.isSuccess()) {
                        // The changes were made on a separately loaded copy, so the page is
                        // refreshed to show the saved bill.
                        this.getView().invokeOperation("refresh");
                    } else {
                        this.getView().showTipNotification(result.getMessage());
                        return;
                    }
                }

                StringBuilder msg = new StringBuilder();
                // The counts come from the selection. With 5 rows selected and 2 failed, this
                // reads 3 succeeded and 2 failed. It is not shown when the save above returned an
                // error.
                msg.append(String.format(ResManager.loadKDString("物料替换成功%1$s条、失败%2$s条。", "SouBillMaterialReplaceEditPlugin_1", "scm-sou-formplugin"), selectRows.length - failNum, failNum));
                msg.append(System.lineSeparator()).append(errorMessage);
                // A success notification appears when any row counted as succeeded; otherwise the
                // same text is shown as a tip.
                if (selectRows.length - failNum > 0) {
                    this.getView().showSuccessNotification(msg.toString());
                } else {
                    this.getView().showTipNotification(msg.toString());
                }
            }
        }
    }

    /**
     * 打开比价明细
     */
    private void openCompareDetail() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The source bill id is passed as the string custom parameter "billId", which the
        // comparison page parses back into a Long.
        long bidbillid = dataEntity.getLong("sourcebillid");
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("billId", String.valueOf(bidbillid));
        OpenFormUtil.openDynamicPage(this.getView(), "sou_bidbill_comparedetail", ShowType.Modal, paramMap, null);
    }

}
