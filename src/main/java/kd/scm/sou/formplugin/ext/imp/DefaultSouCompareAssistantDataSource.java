/*
 * Loads the data for a quote comparison view, but only when the filter map holds an "inquiryno"
 * entry. It first reads that inquiry's material rows in entry status "B" and collects a source
 * entry id for each. It then queries the target entity for quote rows whose material source entry
 * id is among those ids. That result is copied twice: one copy is grouped and summed per supplier,
 * the other is only reordered. Both go into the result map next to the inquiry rows, and no result
 * is set when the inquiry query does not run.
 */
package kd.scm.sou.formplugin.ext.imp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ORMUtil;
import kd.sdk.scm.sou.entity.SouCompareAssistantDoingArgs;
import kd.sdk.scm.sou.extpoint.ISouCompareAssistantDataSource;

public class DefaultSouCompareAssistantDataSource implements ISouCompareAssistantDataSource {
    @Override
    public void doGetData(SouCompareAssistantDoingArgs args) {
        String entityName = args.getEntityName();
        Map<String, Map<String, Object>> params = args.getParams();
        String orderBys = args.getOrderBys();
        //加入结算属性
        args.getSelects().add("materialentry.taxamount*materialentry.exrate settletaxamount");
        args.getSelects().add("materialentry.amount*materialentry.exrate settleamount");
        args.getSelects().add("materialentry.taxprice*materialentry.exrate settletaxprice");
        args.getSelects().add("materialentry.price*materialentry.exrate settleprice");
        // The select entries are joined into one comma-separated field list for the quote query.
        String selects = StringUtils.join(args.getSelects().toArray(), ",");

        ORM orm = ORM.create();

        Map<String, Object> map = params.get("inquiryno");
        Map<String, Object> dataMap = new HashMap<>(2);

        if (map != null) {
            // Only the "=" operand of the inquiry number filter is used; String.valueOf turns a
            // missing operand into the text "null", which is not blank.
            String inquiryNo = String.valueOf(map.get("="));
            Set<String> quoteSrcEntryIds = new HashSet<>();

            //如果查询询价单那么也将询价单字段加入查询
            Set<String> inquirySelectSet = args.getInquirySelects();
            // The source entry id is selected so each inquiry row can be matched to quote lines
            // through it.
            inquirySelectSet.add("materialentry.srcentryid srcentryid");
            String inquirySelects = StringUtils.join(inquirySelectSet.toArray(), ",");

            if (StringUtils.isNotBlank(inquiryNo) && !args.getInquirySelects().isEmpty()) {
                QFilter qFilters = args.getInquiryFilter();
                // A filter supplied by args takes the place of the bill number filter; either way
                // the rows are then limited to entry business status "B".
                if (qFilters == null) {
                    qFilters = new QFilter("billno", "=", inquiryNo);
                }
                qFilters.and(new QFilter("materialentry.entrybizstatus", "=", "B"));
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                        DefaultSouCompareAssistantDataSource.class.getSimpleName(), "sou_inquiry",
                        inquirySelects, new QFilter[]{qFilters}, "materialentry.seq asc", -1)) {
                    DynamicObjectCollection plainDynamicObjectCollection = orm.toPlainDynamicObjectCollection(dataSet);
                    // The collection is stored under "inquiry" even when it is empty, and that key
                    // alone decides whether the quote query runs.
                    dataMap.put("inquiry", plainDynamicObjectCollection);
                    for (DynamicObject row : plainDynamicObjectCollection) {
                        // A row without a source entry id contributes its "inquiryentryid"
                        // instead, so that field has to be among the inquiry selects.
                        if (StringUtils.isNotBlank(row.getString("srcentryid"))) {
                            quoteSrcEntryIds.add(row.getString("srcentryid"));
                        } else {
                            quoteSrcEntryIds.add(row.getString("inquiryentryid"));
                        }
                    }
                }
            }
            Object souInquiry = dataMap.get("inquiry");
            if (souInquiry != null) {
                // The id filter is wrapped under the "qfilter" key and added to params, from which
                // ORMUtil.map2QFilter builds the quote query's filters together with the caller's
                // own conditions.
                QFilter qFilter = new QFilter("materialentry.srcentryid", "in", quoteSrcEntryIds);
                Map<String, Object> objectMap = new HashMap<>();
                objectMap.put("qfilter", qFilter);
                params.put("quoteentry.srcentryid", objectMap);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                        DefaultSouCompareAssistantDataSource.class.getSimpleName(), entityName,
                        selects, ORMUtil.map2QFilter(params), orderBys, -1)) {

                    // Two copies are taken so that the supplier totals and the ordered quote list
                    // each read their own copy of the same rows.
                    try (DataSet dataSetForSup = dataSet.copy()) {
                        try (DataSet dataSetForQuoteSet = dataSet.copy()) {
                            // Rows are grouped by the supplier group-by fields and the given
                            // property is summed; if that property were settletaxamount, two rows
                            // of one supplier at 700 and 300 would give one supplier row of 1000.
                            GroupbyDataSet groupDateSet = dataSetForSup.groupBy(args.getSupGroupBy());
                            groupDateSet.sum(args.getSupSumProperty());
                            DynamicObjectCollection supplierCols = orm.toPlainDynamicObjectCollection(groupDateSet.finish()
                                    .orderBy(args.getSupOrderBy()));
                            DynamicObjectCollection cols = orm.toPlainDynamicObjectCollection(dataSetForQuoteSet.orderBy(args.getQuoteOrderBy()));
                            dataMap.put("supplier", supplierCols);
                            dataMap.put("quote", cols);
                            // The result is set only here, after both collections are built.
                            args.setResult(dataMap);
                        }
                    }
                }
            }
        }

    }
}
