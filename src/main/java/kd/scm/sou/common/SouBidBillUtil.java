package kd.scm.sou.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.SouBidHallUtil;

/**
 * 竞价单工具
 */
public class SouBidBillUtil {

    /** 供应商状态：未投标 */
    private static final String NOT_BIDDING = "E";

    /**
     * 按时间推进竞价单状态：报名截止日已过的报名中单据转为报名截止，竞价时间已到的竞价中单据转为评标中
     */
    public static void updateBidStatus() {
        Date now = TimeServiceHelper.now();
        DynamicObject[] bills = BusinessDataServiceHelper.load("sou_bidbill", "id,bidstatus,enrolldate,opendate,bidtime",
                new QFilter[]{new QFilter("billstatus", "=", "C").and(new QFilter("bidstatus", "in",
                        new String[]{BidStatusEnum.ENROLMENT.getVal(), BidStatusEnum.BIDDING.getVal()}))});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String bidStatus = bill.getString("bidstatus");
            Date enrollDate = bill.getDate("enrolldate");
            if (BidStatusEnum.ENROLMENT.getVal().equals(bidStatus) && enrollDate != null && !enrollDate.after(now)) {
                bill.set("bidstatus", BidStatusEnum.DEADLINE.getVal());
                changed.add(bill);
            } else if (BidStatusEnum.BIDDING.getVal().equals(bidStatus) && SouBidHallUtil.getRestOfTime(bill) <= 0L) {
                bill.set("bidstatus", BidStatusEnum.EVALUATING.getVal());
                changed.add(bill);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 更新供应商最后报价时间和最后报价金额
     */
    public static void updateSupplierInfo(DynamicObject bidBill) {
        Map<Long, DynamicObject> newestQuotes = getNewestQuotes(bidBill.getDynamicObjectCollection("quoentry"));
        for (DynamicObject supRow : bidBill.getDynamicObjectCollection("supquoentry")) {
            DynamicObject quote = newestQuotes.get(supRow.getLong("entrysupplier_id"));
            if (quote != null) {
                supRow.set("lastquotedate", quote.getDate("quotedate"));
                supRow.set("lastquoteamount", quote.getBigDecimal("quoteamount"));
            }
        }
    }

    /**
     * 未报价的供应商标记为未投标
     */
    public static void updateSupEntryNotBiddingStatus(DynamicObject bidBill) {
        Map<Long, DynamicObject> newestQuotes = getNewestQuotes(bidBill.getDynamicObjectCollection("quoentry"));
        for (DynamicObject supRow : bidBill.getDynamicObjectCollection("supquoentry")) {
            if (!newestQuotes.containsKey(supRow.getLong("entrysupplier_id"))) {
                supRow.set("supentrystatus", NOT_BIDDING);
            }
        }
    }

    /**
     * 供应商 id -> 最新报价金额
     */
    public static Map<String, BigDecimal> getNewestSupQuoAmtMap(DynamicObject bidBill) {
        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        getNewestQuotes(bidBill.getDynamicObjectCollection("quoentry"))
                .forEach((supplierId, quote) -> amounts.put(String.valueOf(supplierId), quote.getBigDecimal("quoteamount")));
        return amounts;
    }

    /**
     * 报价金额排名，第一个最优：升序，desc 时降序
     */
    public static List<Map.Entry<String, BigDecimal>> rankSupQuoAmt(Map<String, BigDecimal> amounts, boolean desc) {
        List<Map.Entry<String, BigDecimal>> ranked = new ArrayList<>(amounts.entrySet());
        ranked.sort(desc ? Map.Entry.<String, BigDecimal>comparingByValue().reversed() : Map.Entry.comparingByValue());
        return ranked;
    }

    /**
     * 按行定标：每个标的行取各供应商最新报价中的最优者为中标，写入中标供应商和中标价；auto 时按是否中标设置供应商状态
     */
    public static void confirmBidEntryQuote(DynamicObject bidBill, boolean auto) {
        boolean desc = "3".equals(bidBill.getString("quotationtrend"));
        DynamicObjectCollection quotes = bidBill.getDynamicObjectCollection("quoentry");
        Set<Long> winners = new HashSet<>();
        for (DynamicObject materialRow : bidBill.getDynamicObjectCollection("materialentry")) {
            List<DynamicObject> rowQuotes = new ArrayList<>();
            for (DynamicObject quote : quotes) {
                if (materialRow.getString("id").equals(quote.getString("materialrowid"))) {
                    rowQuotes.add(quote);
                }
            }
            DynamicObject best = best(getNewestQuotes(rowQuotes).values(), "quotetaxprice", desc);
            if (best == null) {
                continue;
            }
            materialRow.set("winsupplier", best.getLong("quotesupplier_id"));
            materialRow.set("winprice", best.getBigDecimal("quoteprice"));
            materialRow.set("wintaxprice", best.getBigDecimal("quotetaxprice"));
            materialRow.set("winamount", best.getBigDecimal("quoteamount"));
            winners.add(best.getLong("quotesupplier_id"));
        }
        if (auto) {
            setSupEntryStatus(bidBill, winners);
        }
    }

    /**
     * 整单定标：各供应商最新报价金额中的最优者中标，写入中标金额和中标供应商
     */
    public static void setbidBill(DynamicObject bidBill) {
        boolean desc = "3".equals(bidBill.getString("quotationtrend"));
        DynamicObject best = best(getNewestQuotes(bidBill.getDynamicObjectCollection("quoentry")).values(), "quoteamount", desc);
        Set<Long> winners = new HashSet<>();
        if (best != null) {
            bidBill.set("bidamount", best.getBigDecimal("quoteamount"));
            bidBill.set("supplier", best.getLong("quotesupplier_id"));
            winners.add(best.getLong("quotesupplier_id"));
        }
        setSupEntryStatus(bidBill, winners);
    }

    private static void setSupEntryStatus(DynamicObject bidBill, Set<Long> winners) {
        for (DynamicObject supRow : bidBill.getDynamicObjectCollection("supquoentry")) {
            supRow.set("supentrystatus", winners.contains(supRow.getLong("entrysupplier_id")) ? "F" : "G");
        }
    }

    /** 各供应商的最新一次报价 */
    private static Map<Long, DynamicObject> getNewestQuotes(List<DynamicObject> quotes) {
        Map<Long, DynamicObject> newest = new LinkedHashMap<>();
        for (DynamicObject quote : quotes) {
            Date quoteDate = quote.getDate("quotedate");
            newest.merge(quote.getLong("quotesupplier_id"), quote, (old, cur) -> old.getDate("quotedate") == null
                    || (quoteDate != null && quoteDate.after(old.getDate("quotedate"))) ? cur : old);
        }
        return newest;
    }

    /** 最低价（降序竞价时最高价）的报价 */
    private static DynamicObject best(Iterable<DynamicObject> quotes, String field, boolean desc) {
        DynamicObject best = null;
        for (DynamicObject quote : quotes) {
            BigDecimal value = quote.getBigDecimal(field);
            if (best == null || (desc ? value.compareTo(best.getBigDecimal(field)) > 0
                    : value.compareTo(best.getBigDecimal(field)) < 0)) {
                best = quote;
            }
        }
        return best;
    }
}
