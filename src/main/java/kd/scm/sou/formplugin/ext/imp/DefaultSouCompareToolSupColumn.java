/*
 * Fills the supplier price columns of a comparison grid. One method copies per-supplier prices
 * into a new inquiry row; the other totals quoted tax amounts per supplier and appends a sum row
 * to the inquiry entry. Both use a map from column name to supplier key, where the text "null"
 * marks a column that is not a supplier column.
 */
package kd.scm.sou.formplugin.ext.imp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scm.sou.extpoint.ISouCompareToolSupColumn;

/**
 * @Description 处理新增供应商需要填写的供应商价格列
 */
@SdkDeprecated
public class DefaultSouCompareToolSupColumn implements ISouCompareToolSupColumn {
    @Override
    public void dealSupColumn(List<String> supColumnInfo, Map<String, String> supColumnRelation, Map<String, BigDecimal> priceMap, DynamicObject addInquiry) {
        // If any of these three is null nothing is set; supColumnInfo itself is not checked.
        if (supColumnRelation != null && priceMap != null && addInquiry != null) {
            String supPk;
            BigDecimal supPrice;
            for (String supColumn : supColumnInfo) {
                supPk = supColumnRelation.get(supColumn);
                if ("null".equals(supPk)) {
                    //此字段不是供应商列，不用处理
                    continue;
                }
                // A supplier key with no price sets the column to null.
                supPrice = priceMap.get(supPk);
                addInquiry.set(supColumn, supPrice);
            }
        }

    }

    @Override
    public void buildInquirySumColumns(IDataModel model, String sumTitle, Map<String, String> supColumnRelation, List<String> supColumns) {
        DynamicObjectCollection quoSumCols = model.getEntryEntity("quohead_entry");
        // 适配字段金额精度
        DynamicObject curr = model.getDataEntity().getDynamicObject("curr");
        // The scale defaults to 6 when the head has no currency; otherwise it is the currency's
        // amount precision.
        int scale = 6;
        if (curr != null) {
            scale = curr.getInt("amtprecision");
        }
        Map<String, BigDecimal> supTotalAmountMap = new HashMap<>(8);
        for (DynamicObject quoSum : quoSumCols) {
            DynamicObject supplier = quoSum.getDynamicObject("supplier4");
            // Rows without a supplier are totalled together under the key "0".
            String supplierPkStr = "0";
            if (null != supplier) {
                supplierPkStr = String.valueOf(supplier.getPkValue());
            }
            BigDecimal amount = quoSum.getBigDecimal("sumtaxamount4");
            // The first amount for a supplier is stored as it is and later ones are added; rows of
            // 100.00 and 50.50 for one supplier give 150.50. A null first amount is overwritten by
            // the next row instead of being added to.
            if (null == supTotalAmountMap.get(supplierPkStr)) {
                supTotalAmountMap.put(supplierPkStr, amount);
                continue;
            }
            BigDecimal newAmount = supTotalAmountMap.get(supplierPkStr);
            newAmount = newAmount.add(amount);
            supTotalAmountMap.put(supplierPkStr, newAmount);
        }
        // 画合计行
        int count = model.getEntryRowCount("inquiry_entry");
        model.createNewEntryRow("inquiry_entry");
        model.setValue("inquiryno1", sumTitle, count);
        for (String supColumn : supColumns) {
            // String.valueOf turns a column missing from the relation map into "null", so such
            // columns are skipped like marked ones.
            String supplierPk = String.valueOf(supColumnRelation.get(supColumn));
            if (supplierPk.equals("null")) {
                continue;
            }
            BigDecimal amount = supTotalAmountMap.get(supplierPk);
            if (null != amount) {
                // The product's scale is the sum of both scales: with a precision of 2, 1.00 times
                // 150.50 gives 150.5000.
                model.setValue(supColumn, BigDecimal.ONE.setScale(scale, BigDecimal.ROUND_HALF_UP).multiply(amount), count);
            }
        }

    }
}
