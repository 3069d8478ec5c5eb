/*
 * Recalculates materialentry amounts when a price-related field changes, on a plugin built on the
 * shared multi-currency base. For the nine keys accepted by validateChangedKey, it selects the
 * changed row. When qty changes and ladder pricing is on, it first copies the matching ladder
 * price. It then delegates recalculation to MultCurrencyCalImpl.proChanged. Finally it derives
 * excludeunittax and includeunittax from price, taxprice and the row's exchange rate at the
 * currency's price precision. The isNeedChange flag and currCal's own flag are switched off during
 * this work and back on at the end.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.scm.common.parent.AbstractMultCurrencyPlugin;
import kd.scm.common.util.cal.MultCurrencyCalImpl;

public class SouCompareBillCurrencyPlugin extends AbstractMultCurrencyPlugin {
    /**
     * The calculator keeps its own needChange flag, which is checked before proChanged and reset
     * to true at the end of each pass.
     */
    private MultCurrencyCalImpl currCal = new MultCurrencyCalImpl();
    /**
     * While false, a propertyChanged call arriving on this plugin skips the calculation block, so
     * values set here do not start another pass.
     */
    private boolean isNeedChange;

    {
        this.isNeedChange = true;
    }

    /**
     * Overridden with an empty body and no super call, so the parent's beforeBindData does not run
     * for this form.
     */
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        if (this.validateChangedKey(key)) {
            for (ChangeData changeData : e.getChangeSet()) {
                int rowIndex = changeData.getRowIndex();
                int currentRowIndex = model.getEntryCurrentRowIndex("materialentry");
                // The later steps read the entry's current row, so a change on another
                // materialentry row first makes that row current by selecting it.
                if (rowIndex >= 0 && currentRowIndex != rowIndex && "materialentry".equals(changeData.getDataEntity().getDataEntityType().getName())) {
                    EntryGrid grid = (EntryGrid)this.getControl("materialentry");
                    grid.selectRows(rowIndex, true);
                }

                if (this.isNeedChange) {
                    this.isNeedChange = false;
                    if (this.currCal.isNeedChange()) {
                        Object value = this.getModel().getValue("openladder");
                        // Ladder pricing applies only for a qty change when openladder is "1", and
                        // the row's laddersubentry holds the tiers.
                        if ("qty".equals(key) && "1".equals(value)) {
                            Object taxtype = model.getValue("taxtype");
                            int index = model.getEntryCurrentRowIndex("materialentry");
                            DynamicObject materialentry = (DynamicObject)this.getModel().getEntryRowEntity("materialentry", index);
                            DynamicObjectCollection ladderSubEntry = materialentry.getDynamicObjectCollection("laddersubentry");
                            BigDecimal qty = (BigDecimal) model.getValue("qty", index);

                            for (DynamicObject row : ladderSubEntry) {
                                BigDecimal ladderqtyfrom = row.getBigDecimal("ladderqtyfrom");
                                BigDecimal ladderqtyto = row.getBigDecimal("ladderqtyto");
                                // Tiers are open at the bottom and closed at the top. For example,
                                // qty 100 matches the tier 50–100 but qty 50 does not. If several
                                // tiers match, the last one wins.
                                if (qty.compareTo(ladderqtyfrom) > 0 && qty.compareTo(ladderqtyto) <= 0) {
                                    // Tax types "1" and "3" take the ladder tax-inclusive price;
                                    // other types take the tax-exclusive price. key is switched so
                                    // proChanged recalculates from the field just set.
                                    if ("1".equals(taxtype) || "3".equals(taxtype)) {
                                        BigDecimal laddertaxprice = row.getBigDecimal("laddertaxprice");
                                        this.getModel().setValue("taxprice", laddertaxprice, index);
                                        key = "taxprice";
                                        // continue skips the tax-exclusive branch for this tier.
                                        continue;
                                    }
                                    BigDecimal ladderprice = row.getBigDecimal("ladderprice");
                                    this.getModel().setValue("price", ladderprice, index);
                                    key = "price";
                                }
                            }
                        }

                        // proChanged recalculates the entry from the field named by key, which is
                        // the original changed field unless a ladder price replaced it.
                        this.currCal.proChanged(model, "materialentry", key);
                        this.isNeedChange = true;
                    }

                    int index = model.getEntryCurrentRowIndex("materialentry");
                    Object price = model.getValue("price", index);
                    Object taxprice = model.getValue("taxprice", index);
                    Object exRate = model.getValue("exrate", index);
                    String entryquotation = (String)model.getValue("entryquotation", index);
                    Object currObj = model.getValue("curr");
                    // Both unit prices are written only when a currency and both prices are
                    // present; otherwise the previous values stay.
                    if (null != currObj && price != null && taxprice != null) {
                        DynamicObject curr = (DynamicObject)currObj;
                        BigDecimal price1 = price == null ? BigDecimal.ZERO : (BigDecimal)price;
                        BigDecimal taxprice1 = taxprice == null ? BigDecimal.ZERO : (BigDecimal)taxprice;
                        BigDecimal exRate1 = exRate == null ? BigDecimal.ZERO : (BigDecimal)exRate;
                        // The number of decimal places for both results comes from the currency's
                        // priceprecision.
                        int scaleNumCurr = curr.getInt("priceprecision");
                        // With entryquotation "1" and a non-zero rate, prices are divided by the
                        // rate; otherwise they are multiplied. For price 10, rate 2 and precision
                        // 2, that gives 5.00 or 20.00.
                        if (entryquotation != null && entryquotation.equals("1") && exRate1.signum() != 0) {
                            model.setValue("excludeunittax", price1.divide(exRate1, scaleNumCurr, RoundingMode.HALF_UP), index);
                            model.setValue("includeunittax", taxprice1.divide(exRate1, scaleNumCurr, RoundingMode.HALF_UP), index);
                        } else {
                            model.setValue("excludeunittax", price1.multiply(exRate1).setScale(scaleNumCurr, RoundingMode.HALF_UP), index);
                            model.setValue("includeunittax", taxprice1.multiply(exRate1).setScale(scaleNumCurr, RoundingMode.HALF_UP), index);
                        }
                    }

                    // Both flags are reset here, so the next user edit triggers a full pass again.
                    this.currCal.needChange(true);
                    this.isNeedChange = true;
                }
            }
        }
    }

    protected boolean validateChangedKey(String key) {
        // Returns true only for qty, price, taxprice, amount, taxamount, dctrate, dctamount,
        // taxrate and tax; any other key leaves propertyChanged doing nothing.
        return !"qty".equals(key) && !"price".equals(key) && !"taxprice".equals(key) && !"amount".equals(key) && !"taxamount".equals(key) && !"dctrate".equals(key) && !"dctamount".equals(key) && !"taxrate".equals(key) && !"tax".equals(key) ? false : true;
    }

    protected String getEntryEntity() {
        // This matches the "materialentry" key used directly throughout propertyChanged.
        return "materialentry";
    }

}
