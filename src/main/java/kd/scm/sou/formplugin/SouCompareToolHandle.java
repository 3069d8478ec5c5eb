/*
 * Supplies and shapes the data for a price comparison table built from quotation material entries.
 * getData merges the context and configuration filters and queries flat header-plus-entry rows.
 * Where an entry's quote currency differs from the header currency, it restates that row's prices
 * and amounts in the header currency. getCurrency and getOtherScale then format values with the
 * header currency and its precisions, and getVal replaces reference fields with readable text.
 * setRowData lays the grouped rows out as table rows and marks the cells holding the lowest price
 * under the adopt rule from the context parameters.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.tableconfig.PbdTableConfigHandle;
import kd.scm.common.tableconfig.TableConfigModel;
import kd.scm.common.tableconfig.TableContext;
import kd.scm.common.tableconfig.TableDataModel;
import kd.scm.common.tableconfig.model.TableCellConfigModel;
import kd.scm.common.tableconfig.model.TableColumnModel;
import kd.scm.common.tableconfig.model.TableFieldProModel;
import kd.scm.common.tableconfig.model.TableRowMergeModel;
import kd.scm.common.tableconfig.model.TableRowModel;
import kd.scm.common.util.cal.Cal4MultCurrencyObj;

/**
 * Table handler for the shared table-config framework; its overrides replace the default data
 * query, value display, currency and precision lookups and row layout.
 */
public class SouCompareToolHandle extends PbdTableConfigHandle {
    /**
     * Converter shared by every row in getData, which restates entry values at the entry's own
     * exchange rate.
     */
    private final Cal4MultCurrencyObj currObj = new Cal4MultCurrencyObj();

    /**
     * Returns one object per queried material entry, with the header fields repeated on each;
     * aliases such as supplier and entryid are the names the framework later reads back from these
     * rows.
     */
    public DynamicObject[] getData(TableContext context) {
        QFilter filter = context.getDataFilter();
        QFilter configFilter = context.getConfigModel().getFilter();
        // The configuration filter narrows the caller's filter when both exist, or stands alone
        // when the caller gave none.
        if (null != configFilter) {
            if (null != filter) {
                filter.and(configFilter);
            } else {
                filter = configFilter;
            }

        }
        // With neither filter present the query would span the whole entity, so it is refused
        // instead.
        if (null == filter) {
            throw new KDBizException(ResManager.loadKDString("过滤条件为空，请联系管理员。","SouCompareToolHandle_0", "scm-sou-formplugin", new Object[0]));
        }
        // The row cap and the sort order both come from the table configuration, so the number of
        // compared entries is bounded there.
        int maxSize = getMaxSize(context.getConfigModel());
        String orderBy = context.getConfigModel().getOrderBy();
        //@formatter:off
        String selectF="id,"
                + "sumtaxamount,"+"turnscount,"
                +"billdate,"+"sumamount,"
                + "materialentry.entryquotation,"
                + "curr.sign,curr,"
                + "curr.name,"
                + "curr.priceprecision,curr.amtprecision,"
                + "supplier.id supplier,"
                + "supplier.name,"
                + "materialentry.id entryid,"
                + "materialentry.material,materialentry.material.number,materialentry.material.name,materialentry.material.modelnum,materialentry.materialnametext,"
                + "materialentry.unit,materialentry.unit.name,materialentry.entrystatus,materialentry.unit.precision,"
                + "materialentry.price,materialentry.taxprice,"
                + "materialentry.taxrate,"
                + "materialentry.taxamount,"
                + "materialentry.qty,"
                + "materialentry.quotecurr,"
                + "materialentry.srcentryid,"
                + "materialentry.quotecurr.name,"
                + "materialentry.amount,"
                + "materialentry.actprice,"
                + "materialentry.acttaxprice,"
                + "materialentry.exrate";
        //@formatter:on
        // 查询数据
        DynamicObjectCollection cols =
                QueryServiceHelper.query(context.getEntityKey(), selectF, filter.toArray(), orderBy, maxSize);
        // Only rows whose entry quote currency differs from the header currency are converted;
        // same-currency rows keep their stored values, which is what getCurrency relies on when it
        // labels every value with the header currency.
        for (DynamicObject col : cols) {
            if (col.getLong("curr") == col.getLong("materialentry.quotecurr")) {
                continue;
            }
            String quotation = col.getString("materialentry.entryquotation");
            BigDecimal exrate = col.getBigDecimal("materialentry.exrate");
            // Precision falls back to 6 decimal places when the header currency carries none, the
            // same default getOtherScale returns.
            int amtprecision = 6;
            int priceprecision = 6;
            if (null != col.get("curr.amtprecision")) {
                amtprecision = col.getInt("curr.amtprecision");
            }
            if (null != col.get("curr.priceprecision")) {
                priceprecision = col.getInt("curr.priceprecision");
            }
            BigDecimal price = col.getBigDecimal("materialentry.price");

            BigDecimal taxprice = col.getBigDecimal("materialentry.taxprice");
            BigDecimal amount = col.getBigDecimal("materialentry.amount");
            BigDecimal taxamount = col.getBigDecimal("materialentry.taxamount");

            // Prices are rounded to the price precision and amounts to the amount precision;
            // quantity, actual prices and tax rate stay as queried.
            col.set("materialentry.price", currObj.convertByExrate(price, exrate, priceprecision, quotation));
            col.set("materialentry.taxprice", currObj.convertByExrate(taxprice, exrate, priceprecision, quotation));
            col.set("materialentry.amount", currObj.convertByExrate(amount, exrate, amtprecision, quotation));
            col.set("materialentry.taxamount", currObj.convertByExrate(taxamount, exrate, amtprecision, quotation));
        }
        // 返回数据集合

        return cols.toArray(new DynamicObject[] {});
    }

    /**
     * 对描述符进行特殊处理
     */
    @Override
    public Object getVal(TableFieldProModel columnModel, DynamicObject obj) {
        // Reference columns would otherwise show internal ids, so they take the material number,
        // unit name or model text selected in getData; every other column uses the framework
        // default.
        String column = columnModel.getField();
        switch (column) {
            case "materialentry.material":
                return obj.getString("materialentry.material.number");
            case "materialentry.unit":
                return obj.getString("materialentry.unit.name");
            // This display column has no field of its own in the query; its value comes from the
            // material's modelnum.
            case "materialentry.materialmodel":
                return obj.getString("materialentry.material.modelnum");
            default:
                return super.getVal(columnModel, obj);
        }
    }

    /**
     * 获取精度
     */
    public int getOtherScale(TableFieldProModel columnModel, DynamicObject col) {
        // Scale follows the field: price columns use the header currency's price precision, amount
        // columns its amount precision, quantity the unit precision, and anything else 6. Example:
        // a taxprice cell on a row whose currency has priceprecision 4 shows 4 decimals.
        if (columnModel.getField().equals("materialentry.price")
                || columnModel.getField().equals("materialentry.taxprice")) {
            return col.getInt("curr.priceprecision");
        }
        if (columnModel.getField().equals("materialentry.amount")
                || columnModel.getField().equals("materialentry.taxamount")) {
            return col.getInt("curr.amtprecision");
        }
        if (columnModel.getField().equals("materialentry.qty")) {
            return col.getInt("materialentry.unit.precision");
        }
        return 6;
    }

    /**
     * 获取币种
     */
    @Override
    public DynamicObject getCurrency(DynamicObject col, String column) {

        // 这里只需要判断转换后的就行
        // 已经转换过了那么设置的币种就应该是转换后的币种
        long curr = col.getLong("curr");
        // After getData's conversion the row's prices and amounts are in the header currency, so
        // that currency is returned whatever the column. The load goes through the cache rather
        // than the database for each cell, and a missing header currency falls back to the
        // framework's choice.
        if (curr > 0) {
            Map<Object, DynamicObject> currMap =
                    BusinessDataServiceHelper.loadFromCache(new Object[] {curr}, "bd_currency");
            return currMap.get(curr);
        }
        return super.getCurrency(col, column);
    }

    /**
     * 行数据的处理
     */
    public void setRowData(TableContext context, TableColumnModel mergeColumnModel, TableColumnModel splitColumnModel,
            Set<String> columnGoupKeySet, Map<String, DynamicObject> rowColumnUniqueGroupMap,
            Map<String, List<DynamicObject>> rowGroupObjMap) {
        // adoptrule decides which price marks the cheapest bid: 1 or 3 compares the tax-inclusive
        // price, 2 or 4 the price without tax.
        String adoptrule = (String) context.getParams().get("adoptrule");
        TableConfigModel configModel = context.getConfigModel();
        TableDataModel dataModel = context.getDataModel();
        // Each inner list is the column set of one display row, and every group yields one table
        // row per inner list.
        List<List<TableColumnModel>> rowColumnProsForGetVal =
                getRowColumnPros(configModel, mergeColumnModel, splitColumnModel, columnGoupKeySet);
        List<TableRowMergeModel> rowMergeModelList = dataModel.getRowMeregeList();
        List<TableRowModel> rowData = dataModel.getRowDatas();
        // i is the 1-based sequence of the next table row across all groups; rowIndex counts
        // groups from 0 for the merge settings.
        int i = 1;
        int rowIndex = 0;
        int rowSize = 0;
        for (Map.Entry<String, List<DynamicObject>> rowGroupObjEntry : rowGroupObjMap.entrySet()) {
            // 行合并的数据的配置
            TableRowMergeModel rowMergeModel = getRowMergeModel(mergeColumnModel, rowIndex, rowColumnProsForGetVal.size());
            rowMergeModelList.add(rowMergeModel);

            rowIndex++;

            // The minimum and every column id holding it are tracked per group, so tied columns
            // are all highlighted.
            BigDecimal minPrice = null;
            List<String> minPriceColumnIdList = new ArrayList<>(5);
            for (List<TableColumnModel> rowForGetVal : rowColumnProsForGetVal) {
                // 行键值
                TableRowModel row = new TableRowModel();
                row.setSeq(i);
                i++;
                // 值row
                Map<String, Object> rowMap = new HashMap<>();
                // 根据当前行 信息获取 映射属性描述符所对应的 值
                List<DynamicObject> rowlistCols = rowGroupObjEntry.getValue();
                for (TableColumnModel column : rowForGetVal) {
                    // Merge columns show the shared value from the group's first object; split
                    // columns show the column's own name as a label.
                    if (column.isMerge()) {
                        // 这里获取的是分组的所有值
                        rowMap.put(column.getId(), getMergeColumnVal(column, rowlistCols.get(0)));
                        continue;
                    }
                    if (column.isSplit()) {
                        rowMap.put(column.getId(), column.getName());
                        continue;
                    }
                    if (column.isGroup()) {
                        // Group columns read the single object stored under the group key, an
                        // underscore and the column id, e.g. key G1 and column c3 give G1_c3.
                        DynamicObject col =
                                rowColumnUniqueGroupMap.get(rowGroupObjEntry.getKey() + "_" + column.getId());
                        // 如果所有的都为0 那么不显示
                        BigDecimal taxprice = col.getBigDecimal("materialentry.taxprice");
                        BigDecimal price = col.getBigDecimal("materialentry.price");
                        // An entry whose price and tax price are both zero or null counts as not
                        // quoted: its cell stays blank and it is left out of the minimum search.
                        if ((null != taxprice && taxprice.compareTo(BigDecimal.ZERO) != 0)
                                || (null != price && price.compareTo(BigDecimal.ZERO) != 0)) {
                            String val = getGroupVal(column, col);
                            // 当税率为空时显示为0
                            if (column.getPro().equals("materialentry.taxrate") && StringUtils.isBlank(val)) {
                                val = "0";
                            }
                            rowMap.put(column.getId(), val);
                            boolean isTaxPriceRule = (adoptrule.equals("1") || adoptrule.equals("3"))
                                    && column.getPro().equals("materialentry.taxprice");
                            boolean isPriceRule = (adoptrule.equals("2") || adoptrule.equals("4"))
                                    && column.getPro().equals("materialentry.price");
                            // Only the column whose property matches the rule takes part. Example
                            // with rule 1: tax prices 100, 90 and 90 give minPrice 90 with two
                            // column ids, and a later 80 resets the list to that one column.
                            if (isTaxPriceRule || isPriceRule) {
                                BigDecimal currentPrice = isTaxPriceRule ? taxprice : price;
                                if (minPrice == null) {
                                    minPrice = currentPrice;
                                    minPriceColumnIdList.add(column.getId());
                                } else if (minPrice.compareTo(currentPrice) > 0) {
                                    minPrice = currentPrice;
                                    minPriceColumnIdList.clear();
                                    minPriceColumnIdList.add(column.getId());
                                } else if (minPrice.compareTo(currentPrice) == 0) {
                                    minPriceColumnIdList.add(column.getId());
                                }
                            }
                        } else {
                            rowMap.put(column.getId(), "");
                        }
                    }
                }
                row.setRow(rowMap);
                rowData.add(row);
            }
            // rowSize is fixed after the first group as the table's row count at that point, which
            // equals the rows per group when the table starts empty; later groups reuse it.
            if (rowSize == 0) {
                rowSize = rowData.size();
            }
            // i - 1 is the sequence of the last row written, so i - 2 is its 0-based index;
            // stepping back rowSize rows flags every row of the group. Example: with 3 rows per
            // group, the second group ends with i = 7, so indexes 5, 4 and 3 get a cell setting
            // for each minimum column.
            for (int count = 0, seq = i - 2; count < rowSize; count++, seq--) {
                for (String minPriceColumnId : minPriceColumnIdList) {
                    TableCellConfigModel cellConfigModel = new TableCellConfigModel();
                    cellConfigModel.setColumnKey(minPriceColumnId);
                    cellConfigModel.setRowIndex(seq);
                    dataModel.getCellConfigList().add(cellConfigModel);
                }
            }
        }
    }

}
