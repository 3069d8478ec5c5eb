/*
 * Backs a form for entering or viewing tiered quantity prices, with one row in the laddersubentry
 * entry per tier. When the opener passes a ladderPriceInfos JSON list, the form becomes read-only
 * and its rows are built from that list. Otherwise the user edits rows. Each row's ladderqtyfrom
 * follows the previous row's ladderqtyto. Price edits go through LadderPriceHelper checks, which
 * may ask for confirmation and leave row details in the page cache. On submit the rows are
 * validated, and if the submit goes through they are serialized back to JSON as the parent view's
 * return data.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.scm.soucore.entity.LadderPriceInfo;
import kd.scm.soucore.entity.LadderPriceValidateInfo;
import kd.scm.soucore.helper.LadderPriceHelper;

public class SouLadderPriceBatchEditPlugin extends AbstractFormPlugin {

    /**
     * 数据绑定前
     */
    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object ladderPriceInfos = formShowParameter.getCustomParam("ladderPriceInfos");
        // Passing ladderPriceInfos means view mode: the caption changes, the OK button and
        // advanced toolbar are hidden and the entry is disabled, so no tier can be edited.
        if (ladderPriceInfos != null) {
            formShowParameter.setCaption(ResManager.loadKDString("查看阶梯价", "SouLadderPriceBatchEditPlugin_0", "scm-sou-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.valueOf(false), new String[] { "btnok" });
            this.getView().setVisible(Boolean.valueOf(false), new String[] { "advcontoolbarap" });
            this.getView().setEnable(Boolean.valueOf(false), new String[] {"laddersubentry" });
        }
        super.beforeBindData(e);
    }
    
    /**
     * 创建页面后
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object taxtype = formShowParameter.getCustomParam("taxtype");
        // The tax type from the opener is kept in the model because propertyChanged reads it later
        // to choose which price column to validate.
        this.getModel().setValue("taxtype", taxtype);
        Object ladderPriceInfos = formShowParameter.getCustomParam("ladderPriceInfos");
        if (ladderPriceInfos != null) {
            // The custom parameter must be a JSON string; a value of any other type fails this
            // cast.
            List<?> ladderPriceInfosList = SerializationUtils.fromJsonStringToList((String)ladderPriceInfos, LadderPriceInfo.class);
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            TableValueSetter ts = getTableValueSetter(ladderPriceInfosList);
            // One entry row is created for each position filled by getTableValueSetter, in list
            // order.
            model.batchCreateNewEntryRow("laddersubentry", ts);
        }
    }

    /**
     * 属性值变更
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        if ("ladderqtyto".equals(property.getName())) {
            // The end quantity is pushed to the next row's start before any price check below.
            this.setQtyFromByChange(args.getChangeSet());
        }
        ChangeData[] changeSet = args.getChangeSet();
        for (ChangeData changeData : changeSet) {
            // 处理单价、含税单价变更
            if ("ladderprice".equals(property.getName()) || "laddertaxprice".equals(property.getName())) {
                String taxtype = String.valueOf(getModel().getValue("taxtype"));
                // A tax type of "2" checks ladderprice; any other value, including a missing one
                // read as "null", checks laddertaxprice.
                String priceType = "2".equals(taxtype) ? "ladderprice" : "laddertaxprice";
                DynamicObjectCollection laddersubentrys = getModel().getDataEntity(true).getDynamicObjectCollection("laddersubentry");
                int currentRowIndex = changeData.getRowIndex();
                String confirmMesseage = LadderPriceHelper.validateLadderPricingUpdate(priceType, changeData, laddersubentrys, this.getView());
                // A non-empty message from the helper means the change needs confirming; an empty
                // one accepts the edit silently.
                if (StringUtils.isNotEmpty(confirmMesseage)) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("LadderPricingUpdate", this);
                    this.getView().showConfirm(confirmMesseage, MessageBoxOptions.OKCancel, confirmCallBackListener);
                    // These cache entries are set per changed row, so when several rows need
                    // confirming, deleteRow ends up holding the last row's index.
                    this.getView().getPageCache().put("isDealed", "true");
                    this.getView().getPageCache().put("deleteRow", String.valueOf(currentRowIndex));
                }
            }
        }
    }

    /**
     * 提示框点击回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("LadderPricingUpdate".equals(messageBoxClosedEvent.getCallBackId())) {
            // Only confirmations raised by propertyChanged carry this callback id; the helper
            // decides what OK or Cancel does to the rows.
            LadderPriceHelper.handleConfirmCallback(messageBoxClosedEvent, this.getView());
        }
    }

    /**
     * 设置起始值
     */
    public void setQtyFromByChange(ChangeData[] changeSet) {
        // For each changed ladderqtyto, the next row's start is overwritten. For example, with 3
        // rows and row 0's end set to 100, row 1's ladderqtyfrom becomes 100. A change on the last
        // row has no next row to update but is still validated.
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            int rowCount = this.getModel().getEntryRowCount("laddersubentry");
            if (rowCount > rowIndex + 1) {
                this.getModel().setValue("ladderqtyfrom", newValue, rowIndex + 1);
            }
            DynamicObjectCollection laddersubentrys = getModel().getDataEntity(true).getDynamicObjectCollection("laddersubentry");
            LadderPriceHelper.validateAndHandleLadderQty(rowIndex, rowCount, this.getView(), laddersubentrys);
            this.getView().updateView("laddersubentry");
        }
    }

    /**
     * 获取值
     */
    private TableValueSetter getTableValueSetter(List<?> ladderPriceInfosList) {
        // No field names are declared up front; each set call names its field and row.
        TableValueSetter ts = new TableValueSetter(new String[0]);
        int i = 0;
        for (Object o : ladderPriceInfosList) {
            // Skipped elements do not advance i, so the filled rows stay contiguous from 0.
            if (!(o instanceof LadderPriceInfo)) {
                continue;
            }
            LadderPriceInfo ladderPriceInfo = (LadderPriceInfo)o;
            ts.set("ladderqtyfrom", ladderPriceInfo.getQtyFrom(), i);
            ts.set("ladderqtyto", ladderPriceInfo.getQtyTo(), i);
            ts.set("ladderprice", ladderPriceInfo.getPrice(), i);
            ts.set("ladderunit", ladderPriceInfo.getUnitId(), i);
            ts.set("laddercurr", ladderPriceInfo.getCurrId(), i);
            ts.set("laddertaxprice", ladderPriceInfo.getTaxPrice(), i);
            // The post-increment on the last field means all seven values land in row i before i
            // moves on.
            ts.set("ladderremark", ladderPriceInfo.getRemark(), i++);
        }
        return ts;
    }

    /**
     * 提交之前的校驗操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only a Donothing operation with the key "submit" is validated; other operations pass
        // through unchanged.
        if (source instanceof Donothing) {
            String operateKey = ((Donothing)source).getOperateKey();
            if ("submit".equals(operateKey)) {
                // 使用统一工具类校验
                DynamicObjectCollection ladderPrices = this.getModel().getDataEntity(true).getDynamicObjectCollection("laddersubentry");
                // 获取单据税类型
                String taxtype = this.getModel().getDataEntity().getString("taxtype");
                // 设置校验参数
                LadderPriceValidateInfo validateLadderPrice = LadderPriceValidateInfo.builder()
                        .taxType(taxtype)
                        .ladderSubentry(ladderPrices)
                        .parentRowIndex(-1)
                        .validateSource("sou")
                        .build();
                LadderPriceHelper.isValidateLadderPrice(validateLadderPrice);
                // The helper records the outcome on the same info object, so success and messages
                // are read back from it.
                if (!validateLadderPrice.isSuccess()) {
                    Set<String> message = validateLadderPrice.getMessage();
                    StringBuilder sb = new StringBuilder();
                    for (String s : message) {
                        // Each validation message goes on its own line of a single tip.
                        sb.append(s).append(System.lineSeparator());
                    }
                    this.getView().showTipNotification(sb.toString());
                    // Cancelling stops the submit, so invalid tiers are not handed back.
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 提交之后的回写操作
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperateKey().equals("submit")) {
            DynamicObjectCollection ladderPrices = this.getModel().getDataEntity(true).getDynamicObjectCollection("laddersubentry");
            List<LadderPriceInfo> ladderPriceInfos = new ArrayList<LadderPriceInfo>();
            for (DynamicObject ladderPrice : ladderPrices) {
                LadderPriceInfo ladderPriceInfo = LadderPriceHelper.convertFromDynamicObject(ladderPrice);
                ladderPriceInfos.add(ladderPriceInfo);
            }
            // The rows are returned as a JSON list in entry order, the same shape
            // afterCreateNewData reads, so the opener can pass them back in.
            this.getView().getParentView().setReturnData((Object)SerializationUtils.toJsonString(ladderPriceInfos));
        }
    }

    /**
     * 添加行
     */
    public void afterAddRow(AfterAddRowEventArgs evt) {
        if ("laddersubentry".equals(evt.getEntryProp().getName())) {
            // The new row is taken to be the last one, whatever position it was added at.
            this.setQtyFromDefaultValue(this.getModel().getEntryRowCount("laddersubentry") - 1, "ladderqtyfrom", "ladderqtyto");
        }
    }

    /**
     * 描述:设置起始数量默认值
     * @param rowIndex
     * @param ladderQtyFrom 起始数量字段key
     * @param ladderQtyTo 截止数量字段key
     */
    private void setQtyFromDefaultValue(int rowIndex, String ladderQtyFrom, String ladderQtyTo) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object curr = customParams.get("curr");
        // The unit and currency are set only when the opener passed curr. In that case unitId must
        // also be present and numeric, or Long.valueOf fails.
        if (curr != null) {
            Object unitId = Long.valueOf(String.valueOf(customParams.get("unitId")));
            Object currId = Long.valueOf(String.valueOf(curr));
            this.getModel().setValue("ladderunit", unitId, rowIndex);
            this.getModel().setValue("laddercurr", currId, rowIndex);
        } 
        // The first row has no previous tier, so its quantities are left as they are.
        if (rowIndex <= 0)
            return; 
        this.getModel().setValue(ladderQtyFrom, this.getModel().getValue(ladderQtyTo, rowIndex - 1), rowIndex);
        // For example, if row 1 ends at 100, a new row 2 starts at 100 and its end is filled with
        // the fixed value 9999999999999.
        this.getModel().setValue(ladderQtyTo, new BigDecimal(9999999999999L), rowIndex);
    }
}
