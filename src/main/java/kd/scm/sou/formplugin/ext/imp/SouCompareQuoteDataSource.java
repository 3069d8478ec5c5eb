/*
 * Loads quote rows for the comparison view straight from the caller's filters, with no inquiry
 * step. It adds four settlement columns to the select list, queries the entity with the caller's
 * params and order, and copies the result twice. One copy becomes per-supplier sums under
 * "supplier", the other an ordered quote list under "quote".
 */
package kd.scm.sou.formplugin.ext.imp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ORMUtil;
import kd.sdk.scm.sou.entity.SouCompareAssistantDoingArgs;
import kd.sdk.scm.sou.extpoint.ISouCompareAssistantDataSource;

public class SouCompareQuoteDataSource implements ISouCompareAssistantDataSource {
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

        String selects = StringUtils.join(args.getSelects().toArray(), ",");
        ORM orm = ORM.create();

        // The first argument only labels the query; here it is the simple name of
        // DefaultSouCompareAssistantDataSource, not of this class.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                DefaultSouCompareAssistantDataSource.class.getSimpleName(), entityName,
                selects, ORMUtil.map2QFilter(params), orderBys)) {

            // Each consumer reads its own copy of the rows: one for grouping and one for the plain
            // ordered list.
            try (DataSet dataSetForSup = dataSet.copy()) {
                try (DataSet dataSetForQuoteSet = dataSet.copy()) {
                    GroupbyDataSet groupDateSet = dataSetForSup.groupBy(args.getSupGroupBy());
                    // The supplier copy is grouped by the supplier group-by fields with the given
                    // property summed, then ordered by the supplier order.
                    groupDateSet.sum(args.getSupSumProperty());
                    DynamicObjectCollection supplierCols = orm.toPlainDynamicObjectCollection(groupDateSet.finish().orderBy(args.getSupOrderBy()));
                    DynamicObjectCollection cols = orm.toPlainDynamicObjectCollection(dataSetForQuoteSet.orderBy(args.getQuoteOrderBy()));
                    // The result is set whenever the query returns, even when no rows match, so
                    // both keys are always present.
                    Map<String, Object> dataMap = new HashMap<>(2);
                    dataMap.put("supplier", supplierCols);
                    dataMap.put("quote", cols);
                    args.setResult(dataMap);
                }
            }
        }
    }
}
