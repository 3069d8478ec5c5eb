// Stand-in for the maker's inquiry and quote helpers.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BizStatusEnum;

public class InquiryUtil {

    /**
     * The quotes of the inquiries that count as quoted: audited supplier quotes (origin 1) and quotes the buyer
     * entered (origin 2).
     */
    public static DynamicObject[] getQuoteBillByInquiryBillNo(List<String> inquiryNos) {
        QFilter quoted = new QFilter("billstatus", "=", "C").and("origin", "=", "1").or("origin", "=", "2");
        return BusinessDataServiceHelper.load("sou_quote", "id",
                new QFilter[] { new QFilter("inquiryno", "in", inquiryNos), quoted });
    }

    /** The quotes of the inquiries that are not ended. */
    public static DynamicObject[] getNormalQuoteBillByInquiryBill(List<String> inquiryNos) {
        return BusinessDataServiceHelper.load("sou_quote", "id,turns,enddate",
                new QFilter[] { new QFilter("inquiryno", "in", inquiryNos),
                        new QFilter("bizstatus", "!=", BizStatusEnum.END.getVal()) });
    }

    /** Logs the inquiries' new quote round (round, deadline, reason, time, user) in entrylog and saves them. */
    public static void logTurnsQuote(DynamicObject[] inquiries, String note) {
        for (DynamicObject inquiry : inquiries) {
            DynamicObject log = inquiry.getDynamicObjectCollection("entrylog").addNew();
            log.set("turns_log", inquiry.getString("turns"));
            log.set("logdeadline", inquiry.getDate("enddate"));
            log.set("lognote", note);
            log.set("logdate", TimeServiceHelper.now());
            log.set("loguser", RequestContext.get().getCurrUserId());
        }
        SaveServiceHelper.save(inquiries);
    }

    /**
     * Counts each inquiry's quotes of its current round: quotenum, supquonum (suppliers), the lowest, highest
     * and average sumtaxamount with the suppliers of the lowest and highest; supplier rows that quoted get
     * supplierbizstatus B.
     */
    public static void updateInquiryBill(DynamicObject[] inquiries, DynamicObject[] quotes) {
        for (DynamicObject inquiry : inquiries) {
            String turns = inquiry.getString("turns");
            List<DynamicObject> own = new ArrayList<>();
            Set<Object> suppliers = new HashSet<>();
            for (DynamicObject quote : quotes) {
                String quoteTurns = quote.getString("turns");
                if (quote.getString("inquiryno").equals(inquiry.getString("billno"))
                        && (turns.isEmpty() || quoteTurns.isEmpty() || turns.equals(quoteTurns))) {
                    own.add(quote);
                    suppliers.add(quote.getString("supplier"));
                }
            }
            DynamicObject min = null;
            DynamicObject max = null;
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject quote : own) {
                BigDecimal amount = quote.getBigDecimal("sumtaxamount");
                sum = sum.add(amount);
                min = min == null || amount.compareTo(min.getBigDecimal("sumtaxamount")) < 0 ? quote : min;
                max = max == null || amount.compareTo(max.getBigDecimal("sumtaxamount")) > 0 ? quote : max;
            }
            inquiry.set("quotenum", own.size());
            inquiry.set("supquonum", suppliers.size());
            inquiry.set("minsumamount", min == null ? null : min.getBigDecimal("sumtaxamount"));
            inquiry.set("minsupplier", min == null ? null : min.get("supplier"));
            inquiry.set("maxsumamount", max == null ? null : max.getBigDecimal("sumtaxamount"));
            inquiry.set("maxsupplier", max == null ? null : max.get("supplier"));
            inquiry.set("avgsumamount", own.isEmpty() ? null
                    : sum.divide(new BigDecimal(own.size()), 2, RoundingMode.HALF_UP));
            for (DynamicObject row : inquiry.getDynamicObjectCollection("entryentity")) {
                String status = row.getString("supplierbizstatus");
                if (suppliers.contains(row.getString("supplier")) && (status.isEmpty() || "A".equals(status))) {
                    row.set("supplierbizstatus", "B");
                }
            }
        }
    }

    /**
     * Adds to selects, once per alias, "[entry.]source alias" for each target property named alias + suffix whose
     * source (extMap's mapping of the alias, else the alias itself) is a field of sourceProps (id always is); the
     * entry prefix is the source's entry. Aliases or sources in the black list are left out.
     */
    public static void wrapSelectsByEntryPro(DataEntityPropertyCollection targetProps, Set<String> selects,
            Map<String, String> extMap, Map<String, Character> blackList, DataEntityPropertyCollection sourceProps,
            String suffix) {
        IDataEntityType owner = sourceProps.getParent();
        String prefix = owner == null || owner instanceof MainEntityType ? "" : owner.getName() + ".";
        Set<String> aliases = new HashSet<>();
        for (String select : selects) {
            Query.selectFields(select).forEach(f -> aliases.add(f[1]));
        }
        for (IDataEntityProperty target : targetProps) {
            String name = target.getName();
            if (target instanceof EntryProp || !name.endsWith(suffix) || name.length() == suffix.length()) {
                continue;
            }
            String alias = name.substring(0, name.length() - suffix.length());
            String source = extMap != null && extMap.containsKey(alias) ? extMap.get(alias) : alias;
            IDataEntityProperty prop = sourceProps.get(source);
            if (blackList.containsKey(alias) || blackList.containsKey(source) || aliases.contains(alias)
                    || prop instanceof EntryProp || (prop == null && !"id".equals(source))) {
                continue;
            }
            selects.add(prefix + source + " " + alias);
            aliases.add(alias);
        }
    }
}
