// Stand-in for the maker's ladder-price editing of a bill's material lines (laddersubentry of materialentry).
package kd.scm.soucore.formplugin;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.soucore.entity.LadderPriceValidateInfo;
import kd.scm.soucore.entity.SubjectMatterPriceInfo;
import kd.scm.soucore.helper.LadderPriceHelper;
import kd.scm.soucore.helper.SubjectMatterCalculateHelper;

/**
 * Header openladder switches ladder pricing on; each material line's ladder rows chain their quantity ranges
 * ("from" = "to" of the row before), get price and tax price by the bill's tax type and the line's rate, and the
 * line is priced by the ladder of its quantity.
 */
public class QuoteLadderPriceEditPlugin extends AbstractBillPlugIn {
    private static final String MATERIAL_ENTRY = "materialentry";
    private static final String LADDER_ENTRY = "laddersubentry";
    /** The "to" quantity of a new last ladder: open upwards until the user sets it. */
    private static final BigDecimal OPEN_END = new BigDecimal(9999999999999L);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changes = e.getChangeSet();
        int current = getModel().getEntryCurrentRowIndex(MATERIAL_ENTRY);
        switch (e.getProperty().getName()) {
            case "ladderprice":
            case "laddertaxprice":
                for (ChangeData change : changes) {
                    ladderPriceChanged(change);
                }
                applyLadderPrice(current);
                break;
            case "taxrate":
                for (ChangeData change : changes) {
                    recalculateLadders(change.getRowIndex());
                    applyLadderPrice(change.getRowIndex());
                }
                break;
            case "qty":
                for (ChangeData change : changes) {
                    applyLadderPrice(change.getRowIndex());
                }
                break;
            case "ladderqtyto":
                setQtyFromByChange(changes);
                applyLadderPrice(current);
                break;
            case "openladder":
                if (!"1".equals(changes[0].getNewValue())) {
                    getModel().getEntryEntity(MATERIAL_ENTRY).forEach(row -> row.getDynamicObjectCollection(LADDER_ENTRY).clear());
                }
                getView().updateView(MATERIAL_ENTRY);
                reselectEntry(current, MATERIAL_ENTRY);
                break;
            case "material":
                for (ChangeData change : changes) {
                    DynamicObject row = getModel().getEntryRowEntity(MATERIAL_ENTRY, change.getRowIndex());
                    if (row != null) {
                        row.getDynamicObjectCollection(LADDER_ENTRY).clear();
                    }
                }
                getView().updateView(MATERIAL_ENTRY);
                reselectEntry(current, MATERIAL_ENTRY);
                break;
            case "unit":
                for (ChangeData change : changes) {
                    setLadderUnit(change.getRowIndex());
                }
                getView().updateView(MATERIAL_ENTRY);
                reselectEntry(current, MATERIAL_ENTRY);
                break;
            case "taxtype":
                for (int i = 0; i < getModel().getEntryRowCount(MATERIAL_ENTRY); i++) {
                    recalculateLadders(i);
                    applyLadderPrice(i);
                }
                break;
            default:
        }
    }

    /**
     * A ladder price of the current line was entered: a price against the ladder rule is confirmed
     * ("LadderPricingUpdate", the row kept in the page cache), and the row's price and tax price follow from the
     * value by the tax type and the line's tax rate.
     */
    private void ladderPriceChanged(ChangeData change) {
        DynamicObject materialRow = getModel().getEntryRowEntity(MATERIAL_ENTRY,
                getModel().getEntryCurrentRowIndex(MATERIAL_ENTRY));
        if (materialRow == null) {
            return;
        }
        String taxType = getModel().getDataEntity().getString("taxtype");
        String priceType = "2".equals(taxType) ? "ladderprice" : "laddertaxprice";
        String message = LadderPriceHelper.validateLadderPricingUpdate(priceType, change,
                materialRow.getDynamicObjectCollection(LADDER_ENTRY), getView());
        if (StringUtils.isNotEmpty(message) && "1".equals(getModel().getDataEntity().getString("openladder"))) {
            getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("LadderPricingUpdate", this));
            getView().getPageCache().put("isDealed", "true");
            getView().getPageCache().put("deleteRow", String.valueOf(change.getRowIndex()));
        }
        BigDecimal price = DynamicObject.toBigDecimal(change.getNewValue());
        SubjectMatterPriceInfo info = priceInfo(materialRow, price, price);
        SubjectMatterCalculateHelper.calculatePrice(info);
        setLadderRowPriceInfo(info, change.getRowIndex());
    }

    /** Every ladder row of the line recalculated from its prices with the line's tax rate and the tax type. */
    private void recalculateLadders(int materialRowIndex) {
        DynamicObject materialRow = getModel().getEntryRowEntity(MATERIAL_ENTRY, materialRowIndex);
        if (materialRow == null) {
            return;
        }
        for (DynamicObject ladder : materialRow.getDynamicObjectCollection(LADDER_ENTRY)) {
            SubjectMatterPriceInfo info = priceInfo(materialRow, ladder.getBigDecimal("ladderprice"),
                    ladder.getBigDecimal("laddertaxprice"));
            SubjectMatterCalculateHelper.calculatePrice(info);
            ladder.set("ladderprice", info.getPrice());
            ladder.set("laddertaxprice", info.getTaxPrice());
        }
        getView().updateView(LADDER_ENTRY);
    }

    /** Price data of a line: tax type of the bill, the line's rate, the precision of its quote currency or the bill's. */
    private SubjectMatterPriceInfo priceInfo(DynamicObject materialRow, BigDecimal price, BigDecimal taxPrice) {
        SubjectMatterPriceInfo.Builder builder = SubjectMatterPriceInfo.builder().price(price).taxPrice(taxPrice)
                .taxType(getModel().getDataEntity().getString("taxtype")).taxRate(materialRow.getBigDecimal("taxrate"));
        DynamicObject curr = materialRow.getDynamicObject("quotecurr") != null ? materialRow.getDynamicObject("quotecurr")
                : getModel().getDataEntity().getDynamicObject("curr");
        if (curr != null) {
            builder.priceScale(curr.getInt("priceprecision"));
        }
        return builder.build();
    }

    /**
     * With ladder pricing on, a line with ladders takes the price of its quantity's ladder (price for tax type
     * "2", else tax price) as a user would enter it, so the line's amounts follow.
     */
    private void applyLadderPrice(int materialRowIndex) {
        DynamicObject materialRow = getModel().getEntryRowEntity(MATERIAL_ENTRY, materialRowIndex);
        if (materialRow == null || !"1".equals(getModel().getDataEntity().getString("openladder"))
                || materialRow.getDynamicObjectCollection(LADDER_ENTRY).isEmpty()) {
            return;
        }
        String taxType = getModel().getDataEntity().getString("taxtype");
        BigDecimal price = LadderPriceHelper.matchPrice(materialRow.getDynamicObjectCollection(LADDER_ENTRY), taxType,
                materialRow.getBigDecimal("qty"));
        getModel().setValue("2".equals(taxType) ? "price" : "taxprice", price, materialRowIndex);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        if (LADDER_ENTRY.equals(e.getEntryProp().getName())) {
            int index = getModel().getEntryRowCount(LADDER_ENTRY) - 1;
            int rowIndex = getModel().getEntryCurrentRowIndex(MATERIAL_ENTRY);
            DynamicObject materialRow = getModel().getEntryRowEntity(MATERIAL_ENTRY, rowIndex);
            setQtyFromDefaultValue(index, "ladderqtyfrom", "ladderqtyto");
            if (index >= 0 && materialRow != null) {
                DynamicObject curr = materialRow.getDynamicObject("quotecurr") != null
                        ? materialRow.getDynamicObject("quotecurr") : getModel().getDataEntity().getDynamicObject("curr");
                getModel().beginInit();
                getModel().setValue("ladderunit", materialRow.getDynamicObject("unit"), index);
                getModel().setValue("laddercurr", curr, index);
                getModel().endInit();
            }
            getView().updateView(MATERIAL_ENTRY, rowIndex);
            reselectEntry(rowIndex, MATERIAL_ENTRY);
            reselectEntry(index, LADDER_ENTRY);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (LADDER_ENTRY.equals(e.getEntryProp().getName())) {
            int rowIndex = getModel().getEntryCurrentRowIndex(MATERIAL_ENTRY);
            applyLadderPrice(rowIndex);
            getView().updateView(MATERIAL_ENTRY, rowIndex);
            reselectEntry(rowIndex, MATERIAL_ENTRY);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("LadderPricingUpdate".equals(e.getCallBackId())) {
            LadderPriceHelper.handleConfirmCallback(e, getView());
        }
    }

    /**
     * Saving or submitting with ladder pricing on checks every line's ladders (ranges chained, "to" above
     * "from"; on a quote also a price on each); a failure is shown and stops the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        if ((!"save".equals(operateKey) && !"submit".equals(operateKey))
                || !"1".equals(getModel().getDataEntity().getString("openladder"))) {
            return;
        }
        StringBuilder messages = new StringBuilder();
        DynamicObjectCollection rows = getModel().getEntryEntity(MATERIAL_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            LadderPriceValidateInfo info = LadderPriceValidateInfo.builder()
                    .taxType(getModel().getDataEntity().getString("taxtype"))
                    .ladderSubentry(rows.get(i).getDynamicObjectCollection(LADDER_ENTRY))
                    .parentRowIndex(i)
                    .validateSource("sou_inquiry".equals(getView().getEntityId()) ? "sou" : "quo")
                    .build();
            LadderPriceHelper.isValidateLadderPrice(info);
            info.getMessage().forEach(m -> messages.append(m).append(System.lineSeparator()));
        }
        if (messages.length() > 0) {
            getView().showTipNotification(messages.toString());
            e.setCancel(true);
        }
    }

    /** Selects the row of the entry, so that a parent row's grid shows its sub-entry rows. */
    protected void reselectEntry(int rowIndex, String entryKey) {
        EntryGrid grid = getView().getControl(entryKey);
        if (grid != null && rowIndex >= 0 && rowIndex < getModel().getEntryRowCount(entryKey)) {
            grid.selectRows(rowIndex, true);
        }
    }

    /** Writes the price and tax price of the info to the ladder row of the current line, without change events. */
    protected void setLadderRowPriceInfo(SubjectMatterPriceInfo info, int ladderRowIndex) {
        getModel().beginInit();
        getModel().setValue("ladderprice", info.getPrice(), ladderRowIndex);
        getModel().setValue("laddertaxprice", info.getTaxPrice(), ladderRowIndex);
        getModel().endInit();
        getView().updateView(LADDER_ENTRY, ladderRowIndex);
    }

    /** A new ladder row (not the first) starts where the row before ends and is open upwards. */
    protected void setQtyFromDefaultValue(int rowIndex, String qtyFromKey, String qtyToKey) {
        if (rowIndex <= 0) {
            return;
        }
        getModel().beginInit();
        getModel().setValue(qtyFromKey, getModel().getValue(qtyToKey, rowIndex - 1), rowIndex);
        getModel().setValue(qtyToKey, OPEN_END, rowIndex);
        getModel().endInit();
    }

    /** The ladder rows of the line take the line's unit. */
    protected void setLadderUnit(int rowIndex) {
        DynamicObject row = getModel().getEntryRowEntity(MATERIAL_ENTRY, rowIndex);
        if (row != null) {
            row.getDynamicObjectCollection(LADDER_ENTRY).forEach(ladder -> ladder.set("ladderunit", row.get("unit")));
        }
    }

    /** The next ladder row starts at the new "to" of the changed row; the ranges are then checked. */
    public void setQtyFromByChange(ChangeData[] changes) {
        int rowIndex = 0;
        for (ChangeData change : changes) {
            rowIndex = change.getRowIndex();
            int rowCount = getModel().getEntryRowCount(LADDER_ENTRY);
            if (rowCount > rowIndex + 1) {
                getModel().setValue("ladderqtyfrom", change.getNewValue(), rowIndex + 1);
            }
            DynamicObject materialRow = getModel().getEntryRowEntity(MATERIAL_ENTRY,
                    getModel().getEntryCurrentRowIndex(MATERIAL_ENTRY));
            if (materialRow != null) {
                LadderPriceHelper.validateAndHandleLadderQty(rowIndex, rowCount, getView(),
                        materialRow.getDynamicObjectCollection(LADDER_ENTRY));
            }
        }
        getView().updateView(LADDER_ENTRY);
        reselectEntry(rowIndex, LADDER_ENTRY);
    }
}
