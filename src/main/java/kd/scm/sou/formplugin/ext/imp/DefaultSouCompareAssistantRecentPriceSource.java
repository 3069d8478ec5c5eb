/*
 * The select set taken from args is filled in place, so any fields the caller already put there
 * stay in the query. Header fields are matched first and billentry fields second, both with suffix
 * "3" and the caller's blacklist. The query result is handed back through args.setResult rather
 * than returned.
 */
package kd.scm.sou.formplugin.ext.imp;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.InquiryUtil;
import kd.sdk.scm.sou.entity.SouCompareAssiRecentPriceArgs;
import kd.sdk.scm.sou.extpoint.ISouCompareAssistantRecentPriceSource;

/**
 * Loads the audited purchase orders of the given materials within the month window for the
 * compare tool's recent-price entry: every recentprice_entry field named as an order field plus
 * "3" is selected from the order header or its billentry ("entryid3" takes the entry id), newest
 * order first.
 */
public class DefaultSouCompareAssistantRecentPriceSource implements ISouCompareAssistantRecentPriceSource {

    /**
     * Window used when no month count is given.
     */
    private static final int DEFAULT_MONTHS = 24;

    @Override
    public void doGetData(SouCompareAssiRecentPriceArgs args) {
        MainEntityType toolType = EntityMetadataCache.getDataEntityType("sou_comparetool");
        EntityType recentpriceEntry = toolType.getAllEntities().get("recentprice_entry");
        MainEntityType orderType = EntityMetadataCache.getDataEntityType("pur_order");
        Set<String> selects = args.getSelects();
        selects.add("id");
        selects.add("billno");
        // Header pass: no extra mapping, and only the recent price entry fields whose unsuffixed
        // name exists on the order header are selected.
        InquiryUtil.wrapSelectsByEntryPro(recentpriceEntry.getProperties(), selects, null, args.getBlackList(),
                orderType.getProperties(), "3");
        EntityType billentry = orderType.getAllEntities().get("billentry");
        // The entry pass runs only when the order type has a billentry entity. Its extMap pairs
        // the tool field entryid with the entry's id field.
        if (billentry != null) {
            Map<String, String> extMap = new HashMap<>(1);
            extMap.put("entryid", "id");
            InquiryUtil.wrapSelectsByEntryPro(recentpriceEntry.getProperties(), selects, extMap, args.getBlackList(),
                    billentry.getProperties(), "3");
        }

        // A month count looks back that many months minus one, the same window as the compare
        // history.
        String monthNum = args.getMonthNum();
        // A month count of "12" looks back 11 months, and a blank count looks back 24. A value
        // that is not a number makes parseInt throw.
        int months = StringUtils.isBlank(monthNum) ? DEFAULT_MONTHS : Integer.parseInt(monthNum.trim()) - 1;
        // The start date is now, as given by TimeServiceHelper, moved back by whole months.
        Calendar from = Calendar.getInstance();
        from.setTime(TimeServiceHelper.now());
        from.add(Calendar.MONTH, -months);
        QFilter filter = new QFilter("billstatus", "=", "C");
        // An order matches when any of its billentry rows holds one of the given materials.
        filter.and("billentry.material", "in", args.getMaterialIds());
        filter.and("billdate", ">=", from.getTime());
        // Rows are sorted by order date, newest first, with ties broken by ascending bill number.
        args.setResult(QueryServiceHelper.query("pur_order", StringUtils.join(selects.toArray(), ","),
                new QFilter[]{filter}, "billdate desc,billno"));
    }
}
